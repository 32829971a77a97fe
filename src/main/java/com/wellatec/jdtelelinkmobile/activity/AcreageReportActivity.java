/*
 * Picks a tractor, SettingsCache.currentTractor or else the first stored one, and asks
 * AcreageReportSqlDao for its reports on today's date. Each report becomes a two-line row of a
 * plain list. When no row results, the no-data text is shown instead.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.R;

import app.alert.model.AcreageReport;
import app.alert.model.MachineInfo;
import app.alerts.store.AcreageReportSqlDao;
import app.alerts.store.TractorDao;
import app.session.SettingsCache;
import app.util2.DateUtils;

import java.util.ArrayList;

/**
 * Acreage report: the acreage trips of the current tractor (or the first one) that stopped today,
 * newest first, as start and stop time, acres of the trip and cumulative acres.
 */
public class AcreageReportActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acreage_report_layout);
        setTitle(R.string.acreage_report_label);
        MachineInfo tractor = SettingsCache.currentTractor;
        if (tractor == null) {
            ArrayList<MachineInfo> tractors = TractorDao.getInstance(this).getAllTractors();
            // A null list means there are no stored tractors, so tractor stays null.
            tractor = tractors != null ? tractors.get(0) : null;
        }
        TextView headerText = (TextView) findViewById(R.id.tv_header_acreage_report);
        TextView noDataText = (TextView) findViewById(R.id.tv_acreage_no_data_msg);
        ArrayList<String> rows = new ArrayList<>();
        if (tractor != null) {
            // One date string serves both as the query key and, in dashed form, in the header.
            String date = DateUtils.getTodayDate();
            headerText.setText(tractor.getMachineName() + " " + DateUtils.formatDateDashed(date));
            ArrayList<AcreageReport> reports = AcreageReportSqlDao.getInstance(this).getReportsForDate(tractor, date);
            if (reports != null) {
                for (AcreageReport report : reports) {
                    // For example, a trip of 3.5 with a cumulative total of 120.5 shows its start
                    // and stop in 12-hour form, then "3.5 / 120.5" on the second line.
                    rows.add(DateUtils.formatTime12Hour(report.getStartTime()) + " - " + DateUtils.formatTime12Hour(report.getStopTime())
                            + "\n" + report.getAcreTrip() + " / " + report.getAcreCumulative());
                }
            }
        }
        // No rows, from a missing tractor or missing reports, shows the message; otherwise the
        // message is cleared.
        noDataText.setText(rows.isEmpty() ? getString(R.string.no_data_found_message) : "");
        ((ListView) findViewById(R.id.list_view_acreage_report)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
