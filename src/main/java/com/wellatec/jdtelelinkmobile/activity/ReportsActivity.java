/*
 * Shows the reports menu. Once reports_layout is inflated, each of three tappable layouts opens
 * its own screen: engine utilization, work report or acreage report. The activity stores itself in
 * activityContext before the listeners are attached, and each click uses it as the source context
 * for its Intent.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.R;

public class ReportsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before setUpReportButtons runs. The listeners read it only when a
     * layout is tapped.
     */
    public Context activityContext;

    /**
     * Needs setContentView to have run first. Otherwise findViewById returns null and the
     * setOnClickListener call throws. The method also sets the screen title from report_label.
     */
    public final void setUpReportButtons() {
        LinearLayout engineULayout = (LinearLayout) findViewById(R.id.engineU_layout);
        engineULayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, EngineUtilizationActivity.class);
                startActivity(intent);
            }
        });


        LinearLayout workRLayout = (LinearLayout) findViewById(R.id.workR_layout);
        workRLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, WorkReportActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout acreageRLayout = (LinearLayout) findViewById(R.id.acreageR_layout);
        acreageRLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, AcreageReportActivity.class);
                startActivity(intent);
            }
        });

        setTitle(getResources().getString(R.string.report_label));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reports_layout);

        activityContext = this;

        setUpReportButtons();
    }
}
