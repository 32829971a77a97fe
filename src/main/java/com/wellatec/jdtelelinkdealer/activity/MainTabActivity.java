/*
 * Shows the dealer's main screen as a TabLayout with two tabs, customers and then alerts. The tabs
 * stay in step with a ViewPager whose pages come from TabPagerAdapter. onCreate and onNewIntent
 * both pass the launching intent to showAlertTabIfFromNotification, which moves the pager to the
 * alert page when the intent came from the notification. The options menu starts the export screen
 * or the dealer details screen.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.wellatec.jdtelelinkmobile.R;

import app.tabs.TabPagerAdapter;
import app.util.AppLog;

import java.io.File;

/**
 * The dealer's main screen: the customer tab and the alert tab. Opened from the alert notification
 * (action com_jd_activity.ACTION_ALERT_RECEIVED) it shows the alert tab. Its menu opens the export and the dealer details.
 */
public class MainTabActivity extends AppCompatActivity {
    public static final String TAG = MainTabActivity.class.getSimpleName();
    // the update APK that AppUpdateDialog downloads while this screen is on top
    public static File apkFile;
    public ViewPager viewPager;
    public TabPagerAdapter tabPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_layout);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_main);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.customers_label));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.alert_label));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The adapter gets the tab count, two here, so it must be built after both tabs are added.
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager = (ViewPager) findViewById(R.id.view_pager_main);
        viewPager.setAdapter(tabPagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With the page listener above, swipes move the selected tab and tab taps move the page,
        // so the two never drift apart.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // Runs after the adapter is set, so page 1 already exists when setCurrentItem is called.
        showAlertTabIfFromNotification(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // created the activity.
        setIntent(intent);
        showAlertTabIfFromNotification(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_tab, menu);
        return true;
    }

    // the export screen, and the dealer details once saved, are opened from here only
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export) {
            startActivity(new Intent(this, ExportActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_dealer_details) {
            startActivity(new Intent(this, DealerDetailsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAlertTabIfFromNotification(Intent intent) {
        // Either the alert action or the flag extra set to true selects the alert tab; a plain
        // launch has neither and stays on the customers tab.
        if ("com_jd_activity.ACTION_ALERT_RECEIVED".equals(intent.getAction())
                || intent.getBooleanExtra("KEY_FLAG_STARTED_APP_FROM_NOTIFICATION", false)) {
            AppLog.debug(TAG, "opened from the alert notification");
            // Index 1 is the second tab added in onCreate.
            viewPager.setCurrentItem(1);
        }
    }
}
