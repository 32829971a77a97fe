/*
 * Checks that a customer's forwarded alert reaches the dealer app. The alert must be stored
 * against the matching tractor, counted on the badge and notified, and BootReceiver must post the
 * notification again. The class also holds two static helpers that other dealer tests use.
 * addCustomerWithTractor stores one linked customer and tractor. receive sends a message through
 * the system SMS broadcast and runs SMSIntentService on it, just as a real message would be
 * handled.
 */
package com.wellatec.jdtelelinkdealer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import app.alerts.store.UserStoreTest;
import app.data.AlertStore;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.sms.SmsUtils;
import app.util2.BadgeUtils;

import com.wellatec.jdtelelinkdealer.receiver.BootReceiver;
import com.wellatec.jdtelelinkmobile.activity.StartTest;
import com.wellatec.jdtelelinkmobile.sms.IncomingSmsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D7, D10: an alert forwarded by a customer reaches the dealer part; the badge comes back at boot. */
@RunWith(RobolectricTestRunner.class)
public class DealerSmsTest {

    private Application app;
    private int machineId;

    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        machineId = addCustomerWithTractor(app);
    }

    /** Stores the customer R. Farmer (+91 9876511111) with the tractor SN-1001 (+91 9876543210); returns the tractor's id. */
    public static int addCustomerWithTractor(Application app) {
        DeviceInfo customer = new DeviceInfo();
        customer.setCustomerName("R. Farmer");
        customer.setCountryCode("+91");
        customer.setPhone("9876511111");
        // The returned row id links the machine to this customer through setCustomerId below.
        int customerId = (int) CustomerDao.getInstance(app).insertCustomer(customer);
        AlertDetails machine = new AlertDetails();
        machine.setSerialNumber("SN-1001");
        machine.setCountryCode("+91");
        machine.setTeleDeviceNo("9876543210");
        machine.setCustomerId(customerId);
        machine.setCustomerCountryCode("+91");   // the customer's country code, as the add screen keeps it
        machine.setCustomerPhoneNo("9876511111");
        machine.setFactoryFit(1);   // factory fit, as the add screen saves it by default
        // insertMachine returns a long row id, which is cast to int; callers look the tractor up
        // again with String.valueOf of it.
        return (int) MachineRepository.getInstance(app).insertMachine(machine);
    }

    /** The dealer part receives a message, encoded as a tractor or its owner sends it. */
    public static void receive(Application app, String from, String message) {
        // The checksum is added before the text is inverted, giving the form in which the app
        // expects a received message.
        String body = SmsUtils.invertAscii(SmsUtils.addChecksum(message));
        // The intent is built as the system SMS_RECEIVED broadcast, carrying one 3GPP PDU made by
        // IncomingSmsTest.pdu.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {IncomingSmsTest.pdu(from, body)}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Idling delivers the broadcast; services the receiver starts are only recorded by
        // Robolectric and have not run yet.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started;
        // All recorded service starts are drained, and only SMSIntentService ones are run,
        // synchronously through handleIntent. The message is therefore fully handled before
        // receive returns.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SMSIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(SMSIntentService.class, started).create().handleIntent();
            }
        }
    }

    @Test
    public void forwardedAlertIsStoredCountedAndNotified() {
        StartTest.startApp();
        receive(app, "+919876511111", "D:0,9,9,9,9,+919876543210,1234,14122026,101500");

        // The alert is filed under machineId because the forwarded text names that tractor's
        // number.
        assertEquals("0", AlertStore.getInstance(app).getLatestAlertValue(machineId, "sim_card_tamper"));
        assertEquals(1, BadgeUtils.getBadgeCount(app));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is expected as the notification with id 999.
        assertNotNull(shadowOf(notifications).getNotification(999));

        notifications.cancelAll();
        // All notifications are cancelled first, so the check below shows that the boot receiver
        // posted it again from stored state.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(notifications).getNotification(999));
    }
}
