/*
 * Shows customers as a list with each one's count of unseen alerts, lets the user filter that list
 * by one of four search categories, and opens AlertActivity for the tapped customer. Loading runs
 * as a two-stage LoadDataTask chain: the customer list is read first, then the unseen alerts for
 * those customers are fetched, counted onto each DeviceInfo, and showCustomerList binds the list
 * to a new CustomerAdapter. Local broadcasts and the return from AlertActivity restart the chain
 * at the customer stage or at the alert stage. searchType is shared state: it picks which field
 * the filter matches and which detail line each row shows.
 */
package app.alert.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.AlertStore;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.Alert;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkdealer.activity.AlertActivity;
import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class AlertListFragment extends Fragment {

    private static final String logTag = AlertListFragment.class.getSimpleName();
    /**
     * Request code for AlertActivity; onActivityResult reloads alert counts only when a result
     * comes back with this value.
     */
    private static final int requestCode_AlertActivity = 5559;

    /**
     * Customer from the last tapped row; goToAlertActivity reads its id, so it must be set before
     * that call.
     */
    private DeviceInfo selectedCustomer;
    private Context context;
    private Activity activity;
    private ListView listView;
    private TextView headerText;
    private EditText searchEdit;

    /**
     * Options last loaded into the spinner; the selection listener indexes into this list by
     * position, so it must hold the same items as the spinner's adapter.
     */
    private ArrayList<String> categories;
    /**
     * customerList is filled by the background load and is the source for both display and search;
     * searchCustList is one reused list, cleared on each keystroke, that holds the current
     * matches.
     */
    private ArrayList<DeviceInfo> customerList, searchCustList;
    /**
     * Static, so it is shared by every instance of this fragment; it is reloaded from the database
     * each time showCustomerList runs.
     */
    private static ArrayList<DeviceInfo> allCustomers;
    /**
     * Serial numbers per customer, built from allCustomers but looked up with customerList
     * entries, so lookups depend on DeviceInfo's equals and hashCode. It stays null until
     * showCustomerList first runs.
     */
    private HashMap<DeviceInfo, ArrayList<AlertDetails>> serialNosByCust;
    /**
     * Unseen alerts per customer from the alert store; showCustomerList binds rows only once this
     * is non-null.
     */
    private HashMap<DeviceInfo, ArrayList<Alert>> unseenAlertMap;

    private Spinner searchSpinner;

    /**
     * True while the search box replaces the header text; the search icon toggles it.
     */
    private boolean searching = false;
    /**
     * One of the four category strings compared with equals below; any other value makes the
     * filter match nothing and leaves each row's detail text unset.
     */
    private String searchType;
    /**
     * Set when AlertActivity returns and cleared once showCustomerList runs with a loaded alert
     * map.
     */
    private boolean pendingRefresh = false;

    /**
     * These data singletons are fetched before the first load starts: customerDbUtils and
     * alertDbUtils in initUi, customerUtils in onCreateView.
     */
    private CustomerDao customerDbUtils;
    private AlertStore alertDbUtils;
    private MachineRepository customerUtils;

    /**
     * A customer change restarts the full chain from the customer stage, so the list is reread
     * before the counts are recomputed.
     */
    private BroadcastReceiver customerChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("ACTION_CUSTOMER_CHANGE".equalsIgnoreCase(intent.getAction())) {

                AppLog.debug(logTag, "in onReceive() in BroadcastReceiver. intent: " + intent);

                new LoadDataTask(RequestType.GET_CUSTOMER_LIST).execute();

            } else {
                AppLog.warning(logTag, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(customerChangeReceiver, new IntentFilter("ACTION_CUSTOMER_CHANGE"));
    }

    /**
     * On this broadcast only the alert stage reruns; the customer list already loaded is reused.
     */
    private BroadcastReceiver alertAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug(logTag, "in onReceive in mAlertAddReceiver");
            if ("jd.registration.alert_added_action".equalsIgnoreCase(intent.getAction())) {
                AppLog.debug(logTag, "in onReceive() in BroadcastReceiver. intent: " + intent);
                loadAlertsForCust();
            } else {
                AppLog.warning(logTag, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(alertAddedReceiver, new IntentFilter("jd.registration.alert_added_action"));
    }

    //Bradcast Receiver Ends
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        AppLog.debug(logTag, "in onCreateView");
        View rootView = inflater.inflate(R.layout.alert_tab_layout, container, false);

        // Both are set before initUi, which needs context for the data singletons and string
        // resources, and before onStart, which registers the receivers with it.
        context = getActivity();
        activity = getActivity();

        customerUtils = MachineRepository.getInstance(context);
        initUi(rootView);

        // Starts the load chain; rows appear only after both background stages finish.
        new LoadDataTask(RequestType.GET_CUSTOMER_LIST).execute();

        return rootView;
    }

    private void initUi(View rootView){
        AppLog.debug(logTag, "in inItFragmentUi");

        searchSpinner =  rootView.findViewById(R.id.mSpinnerSelectSearchBy);
        listView = rootView.findViewById(R.id.drawer_list_view_alert);
        listView.setOnItemClickListener(new DrawerItemClickListener());

        customerDbUtils = CustomerDao.getInstance(context);
        alertDbUtils = AlertStore.getInstance(context);

        headerText = rootView.findViewById(R.id.tv_alert_tab_header);
        searchEdit = rootView.findViewById(R.id.mEtAlertSearchCust);

        // Restores the category saved by the spinner listener; when it is empty, none of the
        // checks below match and the layout's own hint is kept.
        searchType = AppUtils.getSelectCategoryAlert(context);

        if (!TextUtils.isEmpty(searchType)) {
            searchEdit.setHint(searchType);
        }

        ImageView imageSearch = rootView.findViewById(R.id.img_search_alert_tab_header);
        searchCustList = new ArrayList<>();
        // Toggles between the header and the search box; opening the box only focuses it, and
        // filtering starts with the first typed character.
        imageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searching) {
                    stopSearch();
                } else {
                    headerText.setVisibility(View.GONE);
                    searchEdit.setVisibility(View.VISIBLE);
                    searchEdit.requestFocus();
                    searching = true;
                }
            }
        });


        String nameHint = context.getString(R.string.search_hint_name);
        String locationHint = context.getString(R.string.search_hint_location);
        String serialNoHint = context.getString(R.string.search_hint_serial_no);
        String mobileNoHint = context.getString(R.string.search_hint_mob_no);

        // A matching category replaces the raw category hint set above with a string resource.
        if("Search by Name".equals(searchType)){
            searchEdit.setHint(nameHint);

        }else if ("Search by Location".equals(searchType)){
            searchEdit.setHint(locationHint);

        }else if ("Search by Serial Number".equals(searchType)){
            searchEdit.setHint(mobileNoHint);

        }else if ("Search by Mobile Number".equals(searchType)){
            searchEdit.setHint(serialNoHint);

        }

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // With no customers loaded, nothing is filtered and the list stays as it is.
                    if (customerList != null && customerList.size() > 0) {
                        String searchStr = searchEdit.getText().toString();
                        // Any non-empty text rebuilds the matches from the full customerList, not
                        // from the previous matches, so deleting characters widens the result
                        // again.
                        if (searchStr.length() > 0) {

                            searchCustList.clear();

                            for (DeviceInfo customerInfo : customerList) {

                                // Matching is a case-insensitive substring test under the default
                                // locale: typing "ram" matches a name "Ramesh" or "Ram Kumar".
                                Locale locale = Locale.getDefault();
                                if("Search by Name".equals(searchType)) {
                                    if (customerInfo.getCustomerName().toLowerCase(locale).contains(searchStr.toLowerCase(locale))) {
                                        searchCustList.add(customerInfo);
                                    }
                                }else if("Search by Location".equals(searchType)) {
                                    if (customerInfo.getLocation().toLowerCase(locale).contains(searchStr.toLowerCase(locale))) {
                                        searchCustList.add(customerInfo);
                                    }
                                }else if("Search by Serial Number".equals(searchType)) {
                                    // A customer matches if any of its serial numbers contains the
                                    // text; the break keeps the customer from being added once per
                                    // matching serial.
                                    ArrayList<AlertDetails> serialNoList = serialNosByCust.get(customerInfo);
                                    if(serialNoList != null && serialNoList.size() > 0){
                                        for(AlertDetails alertDetails : serialNoList){
                                            if (alertDetails.getSerialNumber().toLowerCase(locale).contains(searchStr.toLowerCase(locale))) {
                                                searchCustList.add(customerInfo);
                                                break;
                                            }
                                        }
                                    }
                                }else if("Search by Mobile Number".equals(searchType)) {
                                    if (customerInfo.getPhone().toLowerCase(locale).contains(searchStr.toLowerCase(locale))) {
                                        searchCustList.add(customerInfo);
                                    }
                                }
                            }

                            if (searchCustList != null) {
                                Collections.sort(allCustomers, new Comparator<DeviceInfo>() {
                                    @Override
                                    public int compare(DeviceInfo t1, DeviceInfo t2) {
                                        return t1.getCustomerName().compareToIgnoreCase(t2.getCustomerName());
                                    }
                                });
                                // A new adapter over the match list replaces the old one on each
                                // keystroke; an empty match list shows no rows.
                                CustomerAdapter adapter = new CustomerAdapter(context, searchCustList);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            } else {
                                AppLog.debug(logTag, "in onTextChanged. mSearchCustList empty");
                            }

                        } else {
                            // Clearing the text restores the full list and closes the search box.
                            if (customerList != null) {
                                CustomerAdapter adapter = new CustomerAdapter(context, customerList);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                stopSearch();
                            } else {
                                AppLog.debug(logTag, "in onTextChanged. mCustomerList empty");
                            }
                        }
                    } else {
                        AppLog.warning(logTag, "no customers to search");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(logTag, e.getMessage());
                    stopSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A long press on the search box is how the category is changed.
        searchEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCategorySpinner();
                return true;
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(logTag, " in onActivityResult. in if");

        // Only results from the alert screen trigger a reload, and only of the unseen-alert stage.
        if (requestCode_AlertActivity == requestCode) {

            pendingRefresh = true;
            AppLog.debug(logTag, " in onActivityResult. in if");
            loadAlertsForCust();
        }
    }

    /**
     * Runs one stage of the load on a background thread and chains the next stage from
     * onPostExecute on the main thread. The customer stage writes customerList. The alert stage
     * writes unseenAlertMap and updates each DeviceInfo's count, so it needs customerList from an
     * earlier customer stage.
     */
    private class LoadDataTask extends AsyncTask<RequestType, Void, Void> {

        private RequestType requestType;

        LoadDataTask(RequestType requestType) {
            this.requestType = requestType;

        }

        @Override
        protected Void doInBackground(RequestType... sorter) {

            AppLog.debug(logTag, "in doInBackground of AsyncGetData. mEnumAsyncTask: " + requestType);
            // Exceptions here are logged and swallowed, so onPostExecute still runs and relies on
            // its own null checks.
            try {

                switch (requestType) {

                    case GET_CUSTOMER_LIST:

                        AppLog.debug(logTag, "in doInBackground of AsyncGetData. case GET_CUSTOMER_LIST");
                        if (customerDbUtils != null) {

                            // A null result makes onPostExecute clear the list instead of starting
                            // the alert stage.
                            customerList = customerDbUtils.getAllCustomers();
                        } else {
                            AppLog.warning(logTag, "mCustomerDBUtils null");
                        }
                        break;

                    case GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST:

                        AppLog.debug(logTag, "in doInBackground of AsyncGetData. case GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST");

                        unseenAlertMap = alertDbUtils.getUnseenAlertsByCustomer(customerList);
                        // Runs on the background thread and changes the DeviceInfo objects in
                        // customerList before the main thread sorts them.
                        setUnseenAlertCounts();
                        break;


                    default:
                        break;
                }

            } catch (Exception ex) {
                AppLog.error(logTag, "in Exception in AsyncGetData");
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            AppLog.debug(logTag, "in onPostExecute of AsyncGetData. case GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST");

            switch (requestType) {
                case GET_CUSTOMER_LIST:

                    AppLog.debug(logTag, "in onPostExecute of AsyncGetData. case GET_CUSTOMER_LIST");
                    if (customerList != null) {

                        // Any non-null list starts the alert stage, so an empty list still reaches
                        // showCustomerList, which then logs a warning instead of binding.
                        new LoadDataTask(RequestType.GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST).execute();

                    } else {
                        AppLog.warning(logTag, "customer list empty");
                        try {


                            // Removes the adapter so no stale rows remain.
                            listView.setAdapter(null);

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.error(logTag, "Exception: " + e.getMessage());

                        }

                    }
                    break;


                case GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST:

                    AppLog.debug(logTag, "in onPostExecute of AsyncGetData. case GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST");
                    if (customerList == null) {
                        AppLog.warning(logTag, "customer list empty");
                        break;
                    }
                    // Orders by unseen count, highest first; Collections.sort is stable, so this
                    // order stays as the tiebreak in the next sort wherever two customers compare
                    // as equal.
                    Collections.sort(customerList, new Comparator<DeviceInfo>() {
                        @Override
                        public int compare(DeviceInfo customer1, DeviceInfo customer2) {
                            return Integer.compare(customer2.getUnseenAlertCount(), customer1.getUnseenAlertCount());
                        }
                    });

                    // Customers with unseen alerts first, each group ordered by latest alert time
                    Collections.sort(customerList, new Comparator<DeviceInfo>() {
                        @Override
                        public int compare(DeviceInfo customer1, DeviceInfo customer2) {

                            // Example: A has 2 unseen alerts with lastSeen 500, B has none, and C
                            // has 1 with lastSeen 900. C and A both have unseen alerts, so the
                            // larger time comes first, which gives C, A, then B.
                            if(customer1.getUnseenAlertCount() > 0) {
                                if(customer2.getUnseenAlertCount() > 0) {
                                    return customer2.lastSeen.compareTo(customer1.lastSeen);
                                }else {
                                    return -1;
                                }
                            }else{
                                if(customer2.getUnseenAlertCount() > 0) {
                                    return 1;
                                }else {
                                    return customer2.lastSeen.compareTo(customer1.lastSeen);
                                }
                            }
                        }
                    });

                    // Binds the list, and on the main thread reloads allCustomers and the serial
                    // numbers.
                    showCustomerList();
                    break;

                default:
                    break;
            }
        }

    }

    public enum RequestType {
        GET_CUSTOMER_LIST,
        GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST
    }

    /**
     * Copies the unseen-alert map onto each customer in customerList. It must run after
     * unseenAlertMap is assigned, and a customer missing from the map gets a count of zero.
     */
    private void setUnseenAlertCounts() {

        AppLog.debug(logTag, "in setUnseenAlertCountOfCusts");

        for (DeviceInfo customerInfo : customerList) {

            ArrayList<Alert> unseenAlerts = unseenAlertMap
                    .get(customerInfo);

            Integer unseenCount = 0;
            Long lastSeenTime = 0L;

            if (unseenAlerts != null) {
                unseenCount = unseenAlerts.size();
                if (unseenCount > 0) {
                    // The received time of the list's first element becomes the customer's
                    // lastSeen. Example: three unseen alerts whose first has time 1200 give a
                    // count of 3 and lastSeen 1200.
                    lastSeenTime = unseenAlerts.get(0).getReceivedTime();
                }
            }

            if (unseenCount > 0) {
                customerInfo.setUnseenAlertCount(unseenCount);
                // Only customers with unseen alerts get lastSeen written, and a negative time is
                // stored as 0; for other customers the earlier value is left in place.
                customerInfo.lastSeen = lastSeenTime > 0 ? lastSeenTime : 0;
            } else {
                customerInfo.setUnseenAlertCount(0);
            }

        }

    }

    /**
     * Renders customer rows over the list it is given; it keeps that same list object, so later
     * changes to the list show up in this adapter.
     */
    private class CustomerAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        ArrayList<DeviceInfo> customers;

        CustomerAdapter(Context context,
                ArrayList<DeviceInfo> custList) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.customers = custList;
        }

        @Override
        public DeviceInfo getItem(int position) {

            return customers.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemLayout = inflater.inflate(R.layout.list_row_alert_tab,
                    parent, false);

            TextView custName = itemLayout.findViewById(
                    R.id.tv_drawer_layout_machine_name);
            TextView unseenMsgCount = itemLayout
                    .findViewById(R.id.tv_drawer_layout_alert_count);

            DeviceInfo customerInfo = customers
                    .get(position);

            custName.setText(customerInfo.getCustomerName());

            TextView custProperty = itemLayout.findViewById(R.id.mTvCustProperty);

            // A zero count hides the badge with INVISIBLE, which keeps its space in the layout.
            Integer unseenCount = customerInfo.getUnseenAlertCount();
            if (unseenCount > 0) {
                unseenMsgCount.setText(String.valueOf(unseenCount));
            } else {

                unseenMsgCount.setVisibility(View.INVISIBLE);
            }

            // The detail line depends on the active category: the phone for name and mobile
            // search, the location for location search, and the first serial number for serial
            // search, left unset when the customer has none.
            if("Search by Name".equals(searchType)) {
                custProperty.setText(customerInfo.getPhone());
            }else if("Search by Location".equals(searchType)) {
                custProperty.setText(customerInfo.getLocation());

            }else if("Search by Serial Number".equals(searchType)) {
                ArrayList<AlertDetails> serialNoList = serialNosByCust.get(customerInfo);
                if(serialNoList != null && serialNoList.size() > 0){
                    custProperty.setText(serialNoList.get(0).getSerialNumber());
                }
            }else if("Search by Mobile Number".equals(searchType)) {
                custProperty.setText(customerInfo.getPhone());
            }
            return itemLayout;
        }

    }

    public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int groupPosition, long id) {

            // Taps are ignored until the first customer load has produced a list.
            if (customerList != null) {
                // The shown adapter's row, which during a search is a filtered one.
                selectedCustomer = (DeviceInfo) parent.getItemAtPosition(groupPosition);
                if (selectedCustomer != null) {
                    goToAlertActivity();

                } else {
                    AppLog.debug(logTag,
                            "in onItemClick in DrawerItemClickListener. mSelectedCustomer null");
                }

            } else {
                AppLog.debug(logTag,
                        "in onItemClick in DrawerItemClickListener. mCustomerList null");
            }

        }
    }

    /**
     * Rereads every customer and their machines' serial numbers on the calling thread, which for
     * the shown callers is the main thread, then binds customerList sorted by name. allCustomers
     * and serialNosByCust are refreshed on every call, so serial search and the serial detail line
     * use this call's data.
     */
    public void showCustomerList() {
        AppLog.debug(logTag, "in showCustList");
        try {

            allCustomers = customerDbUtils.getAllCustomers();
            // Must come before the adapter is built, because getView reads serialNosByCust for
            // serial search rows.
            serialNosByCust = customerUtils.getMachinesByCustomers(allCustomers);
            if (unseenAlertMap != null) {
                AppLog.debug(logTag, "in showCustList. in if");

                if (customerList != null && customerList.size() > 0) {

                    AppLog.debug(logTag, "in showCustList. in inner if");

                    // Name order, ignoring case, is the order handed to the adapter.
                    Collections.sort(customerList, new Comparator<DeviceInfo>() {
                        public int compare(DeviceInfo customer1, DeviceInfo customer2) {
                            return customer1.getCustomerName().compareToIgnoreCase(customer2.getCustomerName());
                        }
                    });


                    CustomerAdapter adapter = new CustomerAdapter(context, customerList);

                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                } else {
                    AppLog.warning(logTag, "in showCustList. mCustomerList empty");
                }

                if (pendingRefresh) {
                    pendingRefresh = false;
                }

            } else {
                AppLog.warning(logTag,
                        "in showCustList. mHashMap_Tractor_UnseenAlertList and mHashMap_Cust_UnseenAlertListCombnie is null");
            }


        } catch (Exception e) {
            // Failures are only printed, and the list keeps its previous adapter.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the spinner from the current options and opens its dropdown at once. It then
     * attaches a new selection listener, with its own skip counter, on every call.
     */
    private void showCategorySpinner() {
        AppLog.debug(logTag, "in showSpinnerAlert");

        try {

            categories = AppState.getSearchOptions();

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, categories);

            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            searchSpinner.setAdapter(spinnerAdapter);
            searchSpinner.setPrompt(context.getResources().getString(
                    R.string.change_select_category));

            searchSpinner.performClick();

            searchSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        // the first selection event comes from attaching the adapter and is skipped
                        private int count = 0;

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int position, long id) {

                            AppLog.debug(logTag, "before count: " + count);

                            if (count >= 1) {

                                AppLog.debug(
                                        logTag,
                                        "in onItemSelected in showSpinnerCust. position: "
                                                + position);

                                // Saved so that initUi restores this category the next time the
                                // view is created.
                                AppUtils.setSelectCategoryAlert(context,
                                        categories.get(position));

                                searchEdit.setHint(categories.get(position));
                                searchType = categories.get(position);
                                AppLog.debug(
                                        logTag,
                                        "in onItemSelected in showSpinnerCust. mSearchType: "
                                                + searchType);

                                // Redraws so that each row's detail line follows the new category.
                                showCustomerList();


                            }
                            count++;
                            AppLog.debug(logTag, "after count: " + count);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only hides the box and resets the flag; the text and the current adapter are left as they
     * are.
     */
    public void stopSearch() {
        AppLog.debug(logTag, "in stopSearching");
        searchEdit.setVisibility(View.GONE);
        headerText.setVisibility(View.VISIBLE);
        searching = false;
    }

    /**
     * Reruns only the alert stage against the current customerList; if that list is still null,
     * the stage's onPostExecute logs a warning and draws nothing.
     */
    public void refreshAlertCount() {
        AppLog.debug(logTag, "in updateAlertCountAfterComingFromNoti");


        try {
            new LoadDataTask(RequestType.GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST)
                    .execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both receivers, the one registered in onStart and the one registered in
        // onResume.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(customerChangeReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(alertAddedReceiver);
    }

    /**
     * Shared by the alert-added receiver and onActivityResult.
     */
    private void loadAlertsForCust() {
        AppLog.debug(logTag, "in getAlertsForCustAndShow");
        new LoadDataTask(RequestType.GET_UNSEEN_ALERT_LIST_FOR_CUST_LIST).execute();
    }

    private void goToAlertActivity(){

        AppLog.debug(logTag, "in goToAlertActivity");
        Intent intent = new Intent(activity, AlertActivity.class);
        // The customer id is sent as a String under the shared key; the result comes back to
        // onActivityResult with requestCode_AlertActivity.
        intent.putExtra(AppKeys.selectedCustomerIdFromAlertTabKey,
                String.valueOf(selectedCustomer.getCustomerId()));
        startActivityForResult(intent, requestCode_AlertActivity);


    }
}
