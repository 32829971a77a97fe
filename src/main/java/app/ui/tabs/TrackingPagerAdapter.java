/*
 * Supplies the tracking pager's pages. Position 0 builds a TrackFragment and every other position
 * a TraceFragment, while getCount returns the count passed to the constructor.
 */
package app.ui.tabs;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import activity.TraceFragment;
import activity.TrackFragment;
import app.util2.Logger;

public class TrackingPagerAdapter extends FragmentPagerAdapter {

    public static String TAG = "b";
    /**
     * Returned unchanged by getCount; since every position but 0 yields a TraceFragment, a larger
     * count repeats that page.
     */
    public int tabCount;
    /**
     * Holds the fragment getItem last created for this position, and stays null until the pager
     * first requests that page.
     */
    public TrackFragment trackTab;
    public TraceFragment traceTab;

    /**
     * Instantiates a new View pager adapter.
     *
     * @param fm       the fm
     * @param tabCount the tab count
     */
    public TrackingPagerAdapter(FragmentManager fm, int tabCount) {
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
        Logger.logInfoWithFile(TAG, "in getItem");
        // Any position other than 0, including out-of-range ones, falls through to the trace page.
        if (position == 0) {
            trackTab = new TrackFragment();
            Logger.logInfoWithFile(TAG, "in getItem. TrackTab: " + trackTab);
            return trackTab;
        }

        traceTab = new TraceFragment();
        Logger.logInfoWithFile(TAG, "in getItem. TraceTab: " + traceTab);
        return traceTab;
    }

}
