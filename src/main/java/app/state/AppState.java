/*
 * Holds app-wide values in static fields, including the current machine and customer, response
 * codes, search options and list items. Collections are created lazily on first use by their
 * getters and then shared by every caller. The instance getters and setters also read and write
 * these same static fields, so every AppState object sees the same values.
 */
package app.state;

import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.sms.ListItem;

import java.util.ArrayList;
import java.util.HashMap;

public class AppState {

    public static int dealerQ1Response;
    public static int customerQ1Response;

    public static int i10Response;
    public static int i12Response;

    public static AlertDetails currentMachine;
    public static DeviceInfo currentCustomer;
    public static ArrayList<String> searchOptions;
    public static AppState instance;

    public static int unpairResponse;
    public static int dealerRegisterFailed;
    public static int customerRegisterFailed;
    public static boolean enabled;

    public static ArrayList<ListItem> items;


    public static HashMap<Integer, String> labelsById;

    /**
     * Creates the map on first call; later calls return the same map, so entries put by one caller
     * are seen by all.
     */
    public static HashMap<Integer, String> getLabelsById() {
        if (labelsById == null) {
            labelsById = new HashMap<>();
        }
        return labelsById;
    }

    /**
     * Any instance works the same way, since all of its state is static.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }


    public static ArrayList<ListItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Position 0 holds an empty string ahead of the four search choices. Both this method and
     * getDefaultSearchOptions fill and return the single searchOptions list, so a change made
     * through either one is seen by both.
     */
    public static ArrayList<String> getSearchOptions() {
        if (searchOptions == null) {
            searchOptions = new ArrayList<>();
            searchOptions.add("");
            searchOptions.add("Search by Name");
            searchOptions.add("Search by Location");
            searchOptions.add("Search by Serial Number");
            searchOptions.add("Search by Mobile Number");
        }
        return searchOptions;
    }

    public static ArrayList<String> getDefaultSearchOptions() {
        if (searchOptions == null) {
            searchOptions = new ArrayList<>();
            searchOptions.add("");
            searchOptions.add("Search by Name");
            searchOptions.add("Search by Location");
            searchOptions.add("Search by Serial Number");
            searchOptions.add("Search by Mobile Number");
        }

        return searchOptions;
    }

    public int getI10Response() {
        return i10Response;
    }

    public int getI12Response() {
        return i12Response;
    }

    /**
     * Writes the shared static field through this, so the new value applies to every AppState.
     */
    public void setI10Response(int i10Response) {
        this.i10Response = i10Response;
    }

    public void setI12Response(int i12Response) {
        this.i12Response = i12Response;
    }
}
