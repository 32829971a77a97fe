/*
 * Supplies the two report pages of a tabbed pager. Position 0 builds a DailyEuFragment and every
 * other position an EngineUCumuFragment, while getCount reports whatever tab count the constructor
 * was given.
 */
package app.ui.tabs;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import activity.DailyEuFragment;
import activity.EngineUCumuFragment;
import app.util2.Logger;

public class ReportPagerAdapter extends FragmentPagerAdapter {

    public static String TAG = "a";
    /**
     * Returned unchanged by getCount; getItem maps every position but 0 to the cumulative page, so
     * a larger count repeats that page.
     */
    public int tabCount;
    /**
     * Holds the fragment most recently created by getItem for this position, and stays null until
     * the pager first requests that page.
     */
    public DailyEuFragment dailyTab;
    public EngineUCumuFragment cumulativeTab;

    /**
     * Instantiates a new View pager adapter.
     *
     * @param fm       the fm
     * @param tabCount the tab count
     */
    public ReportPagerAdapter(FragmentManager fm, int tabCount) {
        // behavior 1: only the current fragment is resumed
        super(fm, 1);
        this.tabCount = tabCount;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Creates the fragment for the given tab position
     */
    @Override
    public Fragment getItem(int position) {
        Logger.logInfo(TAG,"in getItem");
        // Any position other than 0, including out-of-range ones, falls through to the cumulative
        // page.
        if (position == 0) {
            dailyTab = new DailyEuFragment();
            Logger.logInfoWithFile(TAG, "in getItem. dailyTab: " + dailyTab);
            return dailyTab;
        }

        cumulativeTab = new EngineUCumuFragment();
        Logger.logInfoWithFile(TAG, "in getItem. cumulativeTab: " + cumulativeTab);
        return cumulativeTab;
    }

}
