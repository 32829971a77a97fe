/*
 * Supplies the pager's tabs: position 0 is a customer list and every other position is an alert
 * list. The tab count is fixed when the adapter is built.
 */
package app.tabs;

import androidx.fragment.app.Fragment;

import app.alert.ui.AlertListFragment;
import app.alert.ui.CustomerListFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    // Count number of tabs
    public int tabCount;
    public CustomerListFragment firstFragment;
    public AlertListFragment secondFragment;

    public TabPagerAdapter(FragmentManager fm, int tabCount) {
        // The 1 is FragmentStatePagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT value, so
        // only the visible tab is resumed.
        super(fm, 1);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {

        // Returning the current tabs
        switch (position) {
            case 0:
                // Each call builds a new fragment and overwrites the field, so the field holds the
                // most recently created instance.
                firstFragment = new CustomerListFragment();
                return firstFragment;
            // Every position other than 0 lands here. With tabCount 3, positions 1 and 2 both get
            // an AlertListFragment.
            default:
                secondFragment = new AlertListFragment();
                return secondFragment;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
