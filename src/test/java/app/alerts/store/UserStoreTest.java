/*
 * Robolectric tests that write rows through each DAO of the user database and read them back,
 * table by table. DAOs in two packages and the exporters hold static singletons and contexts.
 * resetDatabase clears these, plus two library caches, before and after every test, so each test
 * gets a fresh application and database. Apart from the tractor test, machines are never inserted;
 * each test gives the Machine an id by hand that matches its rows.
 */
package app.alerts.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.alert.model.AcreageReport;
import app.alert.model.AlertBase;
import app.alert.model.AlertRecord;
import app.alert.model.DataRecord;
import app.alert.model.DefaultAlertSource;
import app.alert.model.DefaultMachineLocation;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user part's database e_t_db, table by table, through its DAOs. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

    private Context context;

    /** The DAOs keep their first context and database in statics: each test starts with none. */
    public static void resetDatabase() {
        // Each instance is nulled along with its context, so the next getInstance builds again on
        // the current application.
        DatabaseManager.instance = null;
        DatabaseManager.appContext = null;
        TractorDao.INSTANCE = null;
        TractorDao.appContext = null;
        TractorLocationDao.INSTANCE = null;
        TractorLocationDao.appContext = null;
        JobTimerClearDao.instance = null;
        JobTimerClearDao.appContext = null;
        AlertStore.instance = null;
        AlertStore.context = null;
        EngineUtiReportDao.instance = null;
        EngineUtiReportDao.context = null;
        AcreageReportSqlDao.instance = null;
        AcreageReportSqlDao.appContext = null;
        WorkReportStore.instance = null;
        WorkReportStore.appContext = null;
        // The app.data classes share names with the classes of this package and are reset the same
        // way.
        app.data.DatabaseManager.instance = null;
        app.data.DatabaseManager.context = null;
        app.data.MachineRepository.instance = null;
        app.data.MachineRepository.context = null;
        app.data.CustomerDao.instance = null;
        app.data.CustomerDao.context = null;
        app.data.AlertStore.instance = null;
        app.data.AlertStore.context = null;
        app.util.ExcelExporter.instance = null;
        app.util2.ReportExporter.instance = null;
        app.util2.ReportExporter.appContext = null;
        // caches that outlive a test's application: file roots and job schedulers
        try {
            // FileProvider's static map of path roots would otherwise keep roots resolved for an
            // earlier application.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // JobIntentService's static map of work enqueuers is emptied the same way.
            java.lang.reflect.Field jobs = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            jobs.setAccessible(true);
            ((java.util.Map<?, ?>) jobs.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // If either field cannot be found or read, setup fails at once instead of running with
            // stale state.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void tearDown() {
        // Resets afterwards as well, so the next test class finds no singleton from this one.
        resetDatabase();
    }

    @Before
    public void setUp() {
        resetDatabase();
        // Taken after the reset, so every DAO is first created with this test's application.
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets name, code and number as given and turns auto update off, as TractorAddActivity saves
     * it; the id is left unset.
     */
    public static Machine tractor(String name, String countryCode, String deviceNo) {
        Machine machine = new Machine();
        machine.setMachineName(name);
        machine.setCountryCode(countryCode);
        machine.setTeleDeviceNo(deviceNo);
        machine.setAutoUpdateInterval("AUTO_UPDATE_OFF");
        return machine;
    }

    @Test
    public void tractorSavedReadUpdatedAndDeleted() {
        TractorDao dao = TractorDao.getInstance(context);
        Machine machine = tractor("Field 5050", "+91", "9876543210");
        machine.setAutoAlertFlag(1);           // auto_alert_flag
        machine.setShareAlertsInformation("share");        // share_alerts_information
        machine.setQSettingChangeResponse(2);               // flag_response_Q_setting_change
        machine.setFuelLevel("48");                // fuel_level
        machine.setJobTimer("120");        // job_timer
        machine.setServiceTimer("250");           // service_timer
        assertTrue(dao.insertTractor(machine) > 0);

        Machine saved = dao.getTractorByName("Field 5050");
        // getCodePlusNumber joins code and number, so "+91" and "9876543210" give "+919876543210".
        assertEquals("+919876543210", saved.getCodePlusNumber());
        assertEquals(1, saved.getAutoAlertFlag());
        assertEquals("share", saved.getShareAlertsInformation());
        assertEquals(2, saved.getQSettingChangeResponse());
        assertEquals("48", saved.getFuelLevel());
        assertEquals("120", saved.getJobTimer());
        assertEquals("250", saved.getServiceTimer());
        // Lookup by code and number finds the same row as lookup by name.
        assertEquals(saved.getMachineId(), dao.getTractorByCountryAndDevice("+91", "9876543210").getMachineId());

        saved.setMachineName("Field 5050 D");
        // One row is updated, and the new name is read back by id.
        assertEquals(1, dao.updateTractor(saved));
        assertEquals("Field 5050 D", dao.getTractorById(saved.getMachineId()).getMachineName());

        assertEquals(1, dao.deleteTractor(saved));
        // With no tractor left the DAO returns null, not an empty list.
        assertNull(dao.getAllTractors());
    }

    @Test
    public void locationsReadBackByMachineAndDateAndOldOnesPurged() {
        Machine machine = tractor("Field 5050", "+91", "9876543210");
        // Id 7 is set by hand and matches the locations; no tractor row is inserted.
        machine.setMachineId(7);
        TractorLocationDao dao = TractorLocationDao.getInstance(context);
        long now = System.currentTimeMillis() / 1000;
        dao.insert(location(7, "14122026", "101500", now));
        // This row's unix time is 400 days before the first row's.
        dao.insert(location(7, "01012026", "080000", now - 400L * 24 * 3600));

        // Only the row stored under the queried date comes back.
        ArrayList<MachineLocation> today = dao.findByDate(machine, "14122026");
        assertEquals(1, today.size());
        MachineLocation read = today.get(0);
        assertEquals("Field 5050", read.getMachineName());
        assertEquals("9876543210", read.getTeleDeviceNo());
        assertEquals("101500", read.getTime());
        assertEquals("12", read.getVehicleSpeed());
        // With a delta of 0.0, the stored double must come back exactly.
        assertEquals(18.5, read.getLatitude(), 0.0);

        // With 30 passed, exactly one row is removed, the 400-day-old one, and today's row stays.
        assertEquals(1, dao.deleteLocationsBefore(30));
        // The purged date now yields null rather than an empty list.
        assertNull(dao.findByDate(machine, "01012026"));
    }

    /**
     * Only id, date, time and unix time vary; name, number, speed 12 and position 18.5, 73.9 are
     * fixed.
     */
    private static MachineLocation location(int machineId, String date, String time, long unixTime) {
        DefaultMachineLocation location = new DefaultMachineLocation();
        location.setMachineId(machineId);
        location.setMachineName("Field 5050");
        location.setTeleDeviceNo("9876543210");
        location.setVehicleSpeed("12");
        location.setDate(date);
        location.setTime(time);
        location.setLatitude(18.5);
        location.setLongitude(73.9);
        location.setFixTime(unixTime);
        return location;
    }

    @Test
    public void jobTimerClearRowComesBackAsStored() {
        Machine machine = tractor("Field 5050", "+91", "9876543210");
        machine.setMachineId(3);
        // The clear is stored as an EngineUtiRecord, with its note holding 1730 as text.
        EngineUtiRecord clear = new EngineUtiRecord();
        clear.setEngineUtiId(11);
        clear.setNote("1730");
        clear.setDate("14122026");
        clear.setTime("101500");
        clear.setMachineId(3);
        clear.setMachineName("Field 5050");
        clear.setTeleDeviceNo("9876543210");
        JobTimerClearDao dao = JobTimerClearDao.getInstance(context);
        assertTrue(dao.addJobTimerClear(clear) > 0);

        // Read back as an EngineUtiRecordBase, the first of machine 3's clears.
        EngineUtiRecordBase read = dao.getJobTimerClears(machine).get(0);
        assertEquals(11, read.getEngineUtiId());
        assertEquals("1730", read.getNote());
        assertEquals("14122026", read.getDate());
        assertEquals("101500", read.getTime());
        assertEquals("Field 5050", read.getMachineName());
        assertEquals("9876543210", read.getTeleDeviceNo());
    }

    @Test
    public void alertsListedByMachineWithTheLatestValuePerType() {
        Machine machine = tractor("Field 5050", "+91", "9876543210");
        machine.setMachineId(4);
        AlertStore store = AlertStore.getInstance(context);
        // Two alerts of one type for machine 4: one at 090000 and unix time 1000 with "1" as its
        // last argument, then one at 100000 and 2000 with "0".
        AlertBase on = store.createAlert(machine, "14122026", "090000", 1000L, "120.5", "1");
        on.setAlertType("battery_charge_error");
        on.setBatteryChargeError("1");
        AlertBase off = store.createAlert(machine, "14122026", "100000", 2000L, "121.0", "0");
        off.setAlertType("battery_charge_error");
        off.setBatteryChargeError("0");
        assertTrue(store.addAlert(on) > 0);
        assertTrue(store.addAlert(off) > 0);

        // The map from alert type to latest alert holds the second alert: status 0, time 100000
        // and hour meter 121.0.
        AlertBase latest = store.getLatestReportByDate(machine).get("battery_charge_error");
        assertEquals(0, latest.getAlertStatus());
        assertEquals("100000", latest.getAlertTime());
        assertEquals("121.0", latest.getHourMeter());
        // Looking up by machine id and column name gives the latest stored value, "0".
        assertEquals("0", store.getLatestColumnValue(4, "battery_charge_error"));
        // A type with no stored alert has no entry.
        assertNull(store.getLatestReportByDate(machine).get("key_removed"));
        // Both alerts count as unseen, the superseded one included.
        assertEquals(2, store.countUnseenAlerts(machine));
        assertEquals(2, store.getAllReports(machine).size());
    }

    @Test
    public void workAcreageAndUtilisationRowsReadBackByMachineAndDate() {
        Machine machine = tractor("Field 5050", "+91", "9876543210");
        machine.setMachineId(5);
        DataRecord work = new DataRecord();
        work.setMachineId(5);
        work.setDate("14122026");
        work.setTime("101500");
        work.setHourMeterValue("1234.5");
        work.setFuelLevel("48");
        work.setEngineStatus(1);
        work.setUnixTime(2000L);
        WorkReportStore workStore = WorkReportStore.getInstance(context);
        // One work row for machine 5, at unix time 2000 with engine status 1.
        assertTrue(workStore.addWork(work) > 0);
        assertEquals("1234.5", workStore.getWorkReports(machine, "14122026").get(0).getHourMeterValue());
        // getWorkReportsByDate maps each requested date to rows of strings; the first row is read
        // here.
        String[] row = workStore.getWorkReportsByDate(machine, new String[] {"14122026"}).get("14122026")[0];
        // Column 1 holds engine status as text, so status 1 reads "Engine On", and column 4 holds
        // the fuel level.
        assertEquals("Engine On", row[1]);
        assertEquals("48", row[4]);
        // A cut-off of 3000 lies past the row's unix time of 2000, so the one row is deleted and
        // the date then yields null.
        assertEquals(1, workStore.deleteReportsBefore(3000L));
        assertNull(workStore.getWorkReports(machine, "14122026"));

        AlertRecord trip = new AlertRecord();
        trip.setMachineId(5);
        trip.setStartDate("14122026");
        trip.setStartTime("080000");
        trip.setStopDate("14122026");
        trip.setStopTime("100000");
        trip.setAcreTrip("3.5");
        trip.setAcreCumulative("120.5");
        // An acreage trip is inserted as an AlertRecord, with start and stop on the same date, and
        // read back as an AcreageReport.
        assertTrue(AcreageReportSqlDao.getInstance(context).insertReport(trip) > 0);
        AcreageReport read = AcreageReportSqlDao.getInstance(context).getReportsForDate(machine, "14122026").get(0);
        assertEquals("080000", read.getStartTime());
        assertEquals("3.5", read.getAcreTrip());
        assertEquals("120.5", read.getAcreCumulative());
        assertEquals(5, read.getMachineId());

        // A day of engine utilisation, stored as a DefaultAlertSource with only two of its values
        // set.
        DefaultAlertSource day = new DefaultAlertSource();
        day.setMachineId(5);
        day.setDate("14122026");
        day.setEngineUti1("1.5");
        day.setCumuEngineUti7("300.0");
        EngineUtiReportDao utilisation = EngineUtiReportDao.getInstance(context);
        assertTrue(utilisation.insertRecord(day) > 0);
        // Found by machine and date, with both set values coming back as text.
        assertEquals("1.5", utilisation.findRecordForMachine(machine, "14122026").getEngineUti1());
        assertEquals("300.0", utilisation.findRecordForMachine(machine, "14122026").getCumuEngineUti7());
    }
}
