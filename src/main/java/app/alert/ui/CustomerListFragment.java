/*
 * Shows customers in a ListView, loaded from CustomerDao along with each customer's machines from
 * MachineRepository, and lets the user search, open, add and delete them. onCreateView sets
 * context and wires the views in initUI, then loadCustomers fills allCustomers and
 * customerMachines and passes the list to showCustList. Each showCustList call builds a new
 * CustomerListAdapter that points displayedCustomers at the list being shown, so clicks and
 * deletes index that list. Typing filters allCustomers by searchType; serial-number search also
 * fills searchedMachines and sets srNoSearchInProgress. When an add or update returns
 * successfully, the list reloads and a local customer-change broadcast is sent.
 */
package app.alert.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkdealer.activity.CustomerAddActivity;
import com.wellatec.jdtelelinkdealer.activity.CustomerUpdateActivity;
import com.wellatec.jdtelelinkdealer.activity.MainTabActivity;
import com.wellatec.jdtelelinkdealer.activity.TractorUpdateActivity;
import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class CustomerListFragment extends Fragment {
   public static final String TAG = CustomerListFragment.class.getSimpleName();

   /**
    * Set from the inflated view in onCreateView; initUI, the adapter and the dialogs all use it,
    * so it must be set before initUI runs.
    */
   public Context context;
   public ListView customerListView;
   /**
    * The list the current adapter shows, either allCustomers or a search result; reassigned by the
    * CustomerListAdapter constructor and used by the click and delete handlers to map a row
    * position to a customer.
    */
   public ArrayList<DeviceInfo> displayedCustomers;
   /**
    * Every customer as returned by getAllCustomers; showCustList sorts it in place by name, and
    * searches always filter this list rather than the displayed one.
    */
   public ArrayList<DeviceInfo> allCustomers;
   /**
    * Machines per customer, keyed by the DeviceInfo objects in allCustomers; rebuilt only when
    * loadCustomers gets a non-null customer list.
    */
   public HashMap<DeviceInfo, ArrayList<AlertDetails>> customerMachines;
   /**
    * Serial-number matches per customer; an entry is written only for a customer with at least one
    * match, and getView reads it to list the matched serials.
    */
   public HashMap<DeviceInfo, ArrayList<Object>> searchedMachines = new HashMap<>();
   public CustomerListAdapter adapter;
   public ArrayList<String> searchTypes;
   /**
    * One of the four search option strings compared below; it decides both how onTextChanged
    * filters and which second field getView shows.
    */
   public String searchType;

   public EditText searchEdit;
   public ImageView searchIcon;
   public TextView headerText;

   public Spinner searchSpinner;

   public MachineRepository machineMapper;
   public CustomerDao customerRepository;

   /**
    * Becomes true once a serial-number search runs and is cleared only when the query becomes
    * empty while searchType is still the serial-number option. While it is true, a row click opens
    * the machine editor instead of the customer editor.
    */
   public boolean srNoSearchInProgress = false;

   public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Indexes displayedCustomers, the list the adapter shows, so the position stays correct
         // when a search result is on screen.
         DeviceInfo customer = displayedCustomers.get(position);
         if (srNoSearchInProgress) {
            AppLog.debug(TAG, "in mListViewItemClickListenerSearchBySrNo. in if. setting machine update intent");
            ArrayList<AlertDetails> customerMachines = CustomerListFragment.this.customerMachines.get(customer);
            if (customerMachines != null && customerMachines.size() > 0) {
               // Always the customer's first machine in customerMachines, not necessarily one of
               // the machines that matched the search.
               AlertDetails machine = customerMachines.get(0);
               Intent intent = new Intent(context, TractorUpdateActivity.class);
               intent.putExtra(AppKeys.selectedTractorIdFromCustomerDetailKey, String.valueOf(machine.getMachineId()));
               AppLog.debug(TAG, "mListViewCust.onItemClick. selected trac name: " + customer.getCustomerName());
               CustomerListFragment.this.startActivityForResult(intent, 121);
            }
         } else {
            AppLog.debug(TAG, "in mListViewItemClickListenerSearchBySrNo. in else. setting customer update intent");
            Intent intent = new Intent(context, CustomerUpdateActivity.class);
            intent.putExtra(AppKeys.selectedCustomerIdFromCustomerTabKey, String.valueOf(customer.getCustomerId()));
            AppLog.debug(TAG, "mAllCustList.get(position).getCust_id(): " + allCustomers.get(position).getCustomerId());
            // Request code 11 is handled in onActivityResult, which reloads the list on RESULT_OK.
            CustomerListFragment.this.startActivityForResult(intent, 11);
         }
      }
   };

   /**
    * Asks for confirmation before deleting the customer at a row position; the position is
    * captured at the long click and read again only when Yes is pressed.
    */
   public final void showCustDeleteDialog(final int position) {
      AppLog.debug(TAG, "in showCustDeleteDialog");

      final Dialog deleteDialog = new Dialog(context);
      deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      deleteDialog.setContentView(R.layout.delete_customer_layout);

      final Button btn_yes = (Button) deleteDialog.findViewById(R.id.btn_yes_delete_machine);
      final Button btn_cancel = (Button) deleteDialog.findViewById(R.id.btn_cancel_delete_machine);

      btn_yes.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               deleteDialog.dismiss();
               // the position belongs to the list currently shown, which may be a search result
               DeviceInfo customer = displayedCustomers.get(position);
               // deleteCustomer returns a count; only a positive result removes the row locally.
               int deleteResult = customerRepository.deleteCustomer(customer);
               AppLog.debug(TAG, "in setOnItemLongClickListener. deleteResult: " + deleteResult);
               if (deleteResult > 0) {
                  displayedCustomers.remove(position);
                  // Reference comparison: when a search result is shown, the customer is also
                  // removed from the full list so it does not come back when the search is
                  // cleared; when both are the same list, the one remove above is enough.
                  if (displayedCustomers != allCustomers) {
                     allCustomers.remove(customer);
                  }
                  adapter.notifyDataSetChanged();
                  // Leaves further cleanup for the removed customer to AppUtils, then notifies
                  // other screens through the local broadcast.
                  AppUtils.handleCustDelete(context, customer);
                  sendCustChangeBroadcast();
               } else {
                  AppLog.debug(TAG, "in setOnItemLongClickListener. Delete Tractor Failed!");
               }
            } catch (Exception e) {
               // Any failure during the delete is only printed; the dialog has already been
               // dismissed by then.
               e.printStackTrace();
            }
         }
      });

      btn_cancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            deleteDialog.dismiss();
         }
      });//end of Cancel listener
      deleteDialog.show();
   }

   /**
    * Sorts and shows the given list by installing a fresh adapter, which also makes it the
    * displayed list; a null list leaves the current adapter in place.
    */
   public void showCustList(ArrayList<DeviceInfo> customers) {
      AppLog.debug(TAG, "in showCustListViewNew");
      if (customers != null) {
         // Sorts the given list in place, case-insensitively by getCustomerName(). This reorders
         // allCustomers itself when it is passed in, and a null name would throw here.
         Collections.sort(customers, new Comparator<DeviceInfo>() {
            @Override
            public int compare(DeviceInfo customer1, DeviceInfo customer2) {
               String customerName1 = customer1.getCustomerName();
               String customerName2 = customer2.getCustomerName();
               return customerName1.compareToIgnoreCase(customerName2);
            }
         });

         // A new adapter each time rather than a refresh of the old one; its constructor reassigns
         // displayedCustomers.
         adapter = new CustomerListAdapter(context, customers);
         customerListView.setAdapter(adapter);
      } else {
         AppLog.warning(TAG, "in showCustListViewNew. mAllCustList null");
      }
   }

   /**
    * Redraws the full, unfiltered list; called after loading and after the search category
    * changes.
    */
   public final void showList() {
      AppLog.debug(TAG, "in showList");
      ArrayList<DeviceInfo> customers = allCustomers;
      if (customers != null) {
         showCustList(customers);
      } else {
         AppLog.error(TAG, "in else in showList. mAllCustList or mHashMapCustMachine is null");
      }
   }

   /**
    * Lets the user pick a search category from searchTypes through a spinner that performClick
    * opens straight away.
    */
   public final void showSpinnerCust() {
      AppLog.debug(TAG, "in showSpinnerCust");
      ArrayAdapter<String> fadapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, searchTypes);
      fadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      searchSpinner.setAdapter(fadapter);
      searchSpinner.setPrompt(context.getResources().getString(R.string.change_select_category));

      searchSpinner.performClick();

      searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         // Counts callbacks for this listener; the first one, which a Spinner delivers for its
         // initial selection once the adapter is set, is skipped so only a real user pick changes
         // the category.
         public int count = 0;

         @Override
         public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowid) {
            AppLog.debug(TAG, "before count: " + count);
            if (count >= 1) {
               AppLog.debug(TAG, "in onItemSelected in showSpinnerCust. position: " + position);
               // Stores the chosen option through AppUtils; initUI reads it back through
               // getSelectCategory the next time the view is created.
               AppUtils.setSelectCategory(context, searchTypes.get(position));
               searchEdit.setHint(searchTypes.get(position));
               searchType = searchTypes.get(position);
               AppLog.debug(TAG, "in onItemSelected in showSpinnerCust. mSearchType: " + searchType);
               // Shows the full list again, so a filtered result is dropped when the category
               // changes; the text in the search field is left as it is.
               showList();
            }
            count++;
            AppLog.debug(TAG, "after count: " + count);
         }

         @Override
         public void onNothingSelected(AdapterView<?> adapterView) {
         }
      });
   }

   /**
    * Reloads customers and notifies other screens when the add (1) or update (11) activity returns
    * RESULT_OK; other request codes and results do nothing.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
         case 1:
            AppLog.debug(TAG, "case KEY_REQUEST_CODE_OF_ADD_CUSTOMER");
            if (resultCode == Activity.RESULT_OK) {
               AppLog.debug(TAG, "case KEY_REQUEST_CODE_OF_ADD_CUSTOMER. result code RESULT_OK, calling showCustData() to refresh data");
               loadCustomers();
               sendCustChangeBroadcast();
            } else {
               AppLog.warning(TAG, "case KEY_REQUEST_CODE_OF_ADD_CUSTOMER. result code not RESULT_OK");
            }
            break;
         case 11:
            AppLog.debug(TAG, "case KEY_REQUEST_CODE_OF_UPDATE_CUSTOMER");
            if (resultCode == Activity.RESULT_OK) {
               AppLog.debug(TAG, "case KEY_REQUEST_CODE_OF_UPDATE_CUSTOMER. result code RESULT_OK, calling showCustData() to refresh data");
               loadCustomers();
               sendCustChangeBroadcast();
            } else {
               AppLog.warning(TAG, "case KEY_REQUEST_CODE_OF_UPDATE_CUSTOMER. result code not RESULT_OK");
            }
            break;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.customer_tab_layout, container, false);
      context = view.getContext();

      // Order matters: context must be set before initUI reads preferences and strings, and initUI
      // must run before loadCustomers, which uses searchIcon and the list view.
      initUI(view);

      machineMapper = MachineRepository.getInstance(context);
      customerRepository = CustomerDao.getInstance(context);

      loadCustomers();

      return view;
   }

   /**
    * Filters customers live as the search text changes, matching the query as a case-insensitive
    * substring, lowercased with the default locale, against the field named by searchType.
    */
   public final void addSearchTextWatcher() {
      searchEdit.addTextChangedListener(new TextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.debug(TAG, "in onTextChanged");

            try {
               // With no customers loaded, typing does nothing beyond logging a warning.
               if (null != allCustomers && allCustomers.size() > 0) {
                  ArrayList<DeviceInfo> searchedCustomers = new ArrayList<>();
                  String searchString = searchEdit.getText().toString();
                  if (searchString.length() > 0) {
                     AppLog.debug(TAG, "in onTextChanged. in if searchString.length() > 0");

                     // Each customer is tested once. For example, with name search and the query
                     // "ra", a customer named "Barra Farms" matches because both strings are
                     // lowercased before contains is checked.
                     for (DeviceInfo customer : allCustomers) {
                        AppLog.debug(TAG, "in onTextChanged in addTextWatcherToEditTextCustNameEditText. mSearchType: " + searchType);
                        boolean IS_CUST_TO_ADD = false;
                        Locale current = Locale.getDefault();
                        if ("Search by Name".equals(searchType)) {
                           AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_NAME");
                           if (customer.getCustomerName().toLowerCase(current).contains(searchString.toLowerCase(current))) {
                              searchedCustomers.add(customer);
                              AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_NAME. added customer " + customer.getCustomerName());
                           }
                        } else if ("Search by Location".equals(searchType)) {
                           AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_LOCATION");
                           if (customer.getLocation().toLowerCase(current).contains(searchString.toLowerCase(current))) {
                              searchedCustomers.add(customer);
                              AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_LOCATION. added customer " + customer.getCustomerName());
                           }
                        } else if ("Search by Serial Number".equals(searchType)) {
                           // Set for every customer tested in this mode, so it is true as soon as
                           // a serial search has looked at any customer, even if nothing matched.
                           srNoSearchInProgress = true;
                           AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_SR_NO. FLAG_SR_NO_SEARCH_GOING_ON made true");

                           ArrayList<AlertDetails> customerMachines = CustomerListFragment.this.customerMachines.get(customer);
                           // Machines whose getSerialNumber() contains the query are collected per
                           // customer; getView lists them in the row.
                           ArrayList<Object> searchedMachineList = new ArrayList<>();

                           AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_SR_NO for customer " + customer.getCustomerName());

                           if (customerMachines != null && customerMachines.size() > 0) {
                              for (AlertDetails machine : customerMachines) {
                                 if (machine.getSerialNumber().toLowerCase(current).contains(searchString.toLowerCase(current))) {
                                    AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_SR_NO. mSearchedMachineList added tractor:" + machine.getSerialNumber());
                                    // A customer is listed if at least one machine matches, and
                                    // all of its matching machines are kept, not only the first.
                                    IS_CUST_TO_ADD = true;
                                    searchedMachineList.add(machine);
                                 }
                              }//end of for loop for iterating through mHashMapCustMachine's array list
                           }//end of if in which null check of mHashMapCustMachine's array list is checked

                           if (IS_CUST_TO_ADD) {
                              searchedCustomers.add(customer);
                              AppLog.debug(TAG, "in onTextChanged. customer added as IS_CUST_TO_ADD is true");

                              // Replaces any earlier entry for this customer with this search's
                              // matches.
                              searchedMachines.put(customer, searchedMachineList);
                              AppLog.debug(TAG, "in onTextChanged. mHM_Customer_SearchedMachines added " + searchedCustomers.size() + " machines for this customer");
                           } else {
                              AppLog.debug(TAG, "in onTextChanged. customer not added as IS_CUST_TO_ADD is false");
                           }
                        } else if ("Search by Mobile Number".equals(searchType)) {
                           AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_MOB_NO");
                           if (customer.getPhone().toLowerCase(current).contains(searchString.toLowerCase(current))) {
                              searchedCustomers.add(customer);
                              AppLog.debug(TAG, "in onTextChanged. in SEARCH_BY_MOB_NO. added customer " + customer.getCustomerName());
                           }
                        } else {
                           AppLog.error(TAG, "in onTextChanged. no search category present");
                        }
                     }//end of for loop to go through customers list

                     // The result is sorted and becomes displayedCustomers through a new adapter;
                     // an empty result shows an empty list.
                     showCustList(searchedCustomers);
                  }//end of if in which searchString length is checked
                  else {
                     AppLog.debug(TAG, "in onTextChanged. in else of - searchString.length() > 0");

                     // An empty query restores the full list and swaps the search field back to
                     // the header text, undoing what the search icon's click did.
                     showCustList(allCustomers);
                     searchEdit.setVisibility(View.GONE);
                     headerText.setVisibility(View.VISIBLE);
                     if ("Search by Serial Number".equals(searchType)) {
                        AppLog.debug(TAG, "in onTextChanged. searchString empty. So setting flag off. FLAG_SR_NO_SEARCH_GOING_ON made false");
                        srNoSearchInProgress = false;
                     }
                  }
               } else {
                  AppLog.warning(TAG, "no customers to search");
               }
            } catch (Exception e) {
               // Any exception, such as a null value in the searched field, closes the search
               // field and shows the header again; the list stays as it was, because showCustList
               // is never reached.
               e.printStackTrace();
               AppLog.error(TAG, "Exception: " + e.getMessage());
               searchEdit.setVisibility(View.GONE);
               headerText.setVisibility(View.VISIBLE);
            }
         }//end of onTextChanged method

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });//end of addTextChangedListener for mEditTextCustNameEditText
   }

   /**
    * Looks up the views, attaches the click, long-click and text listeners, and restores the saved
    * search category together with its hint.
    */
   public void initUI(View view) {
      searchTypes = AppState.getDefaultSearchOptions();
      searchSpinner = view.findViewById(R.id.mSpinnerSelectSearchByCust);
      customerListView = view.findViewById(R.id.mListViewCust);
      // The same click listener handles both customer and machine edits and chooses between them
      // by srNoSearchInProgress at click time.
      customerListView.setOnItemClickListener(itemClickListener);

      ImageView addImage = view.findViewById(R.id.mImgCustAdd);
      addImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), CustomerAddActivity.class);
            startActivityForResult(intent, 1);
         }
      });

      customerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            showCustDeleteDialog(position);
            // Returning true consumes the long press, so the item click listener does not also
            // fire and open an editor.
            return true;
         }
      });

      headerText = view.findViewById(R.id.mTvCustTabHeader);
      searchEdit = view.findViewById(R.id.mEtCustTabSearch);
      searchIcon = view.findViewById(R.id.mIvSearchCustTabHeader);
      // Tapping the search icon swaps the header for the search field; clearing the query swaps
      // them back.
      searchIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            headerText.setVisibility(View.GONE);
            searchEdit.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
         }
      });

      // Long-pressing the search field is the only way shown here to change the search category.
      searchEdit.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            showSpinnerCust();
            return true;
         }
      });

      searchType = AppUtils.getSelectCategory(context);
      AppLog.debug(TAG, "in initFragUI. mSearchType from prefs: " + searchType);
      //check for null or "" for mSearchType
      if (TextUtils.isEmpty(searchType)) {
         AppLog.error(TAG, "in initFragUI. mSearchType-search category empty, so assigned default Constants.SEARCH_BY_NAME: Search by Name");
         searchType = "Search by Name";
         searchEdit.setHint("Search by Name");
      }

      // A saved value other than the four options gets no hint here and matches no filter branch
      // in onTextChanged.
      if ("Search by Name".equals(searchType)) {
         searchEdit.setHint(context.getString(R.string.search_hint_name));
      } else if ("Search by Location".equals(searchType)) {
         searchEdit.setHint(context.getString(R.string.search_hint_location));
      } else if ("Search by Serial Number".equals(searchType)) {
         searchEdit.setHint(context.getString(R.string.search_hint_serial_no));
      } else if ("Search by Mobile Number".equals(searchType)) {
         searchEdit.setHint(context.getString(R.string.search_hint_mob_no));
      }

      // Attached last, after searchType is set, because the watcher reads searchType on every
      // change.
      addSearchTextWatcher();
   }

   /**
    * Row adapter for the customer list. Each row shows getCustomerName() as the title and a second
    * field chosen by the current search type.
    */
   public class CustomerListAdapter extends BaseAdapter {
      public Context context;
      public ArrayList<DeviceInfo> customers;
      public LayoutInflater inflater;

      public CustomerListAdapter(Context context, ArrayList<DeviceInfo> customers) {
         this.context = context;
         this.customers = customers;
         // Makes the fragment's click and delete handlers index the same list this adapter
         // renders.
         displayedCustomers = customers;
         inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public DeviceInfo getItem(int position) {
         return customers.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Row ids are positions, not customer ids.
         return position;
      }

      @Override
      public int getCount() {
         return customers.size();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // A new row is inflated on every call; convertView is not reused.
         View rowView = inflater.inflate(R.layout.customer_list_row_layout, parent, false);
         TextView customerNameTextView = rowView.findViewById(R.id.mTvCustName);
         ImageView notRegisteredImageView = rowView.findViewById(R.id.mIVNotRegister);
         TextView customerPropertyTextView = rowView.findViewById(R.id.mTvCustProperty);
         DeviceInfo customer = customers.get(position);
         customerNameTextView.setText(customer.getCustomerName());
         // Name mode and mobile-number mode both show the phone number as the second line.
         if ("Search by Name".equals(searchType)) {
            customerPropertyTextView.setText(customer.getPhone());
         } else if ("Search by Location".equals(searchType)) {
            customerPropertyTextView.setText(customer.getLocation());
         } else if ("Search by Serial Number".equals(searchType)) {
            ArrayList<AlertDetails> customerMachines = CustomerListFragment.this.customerMachines.get(customer);
            // Serial mode lists this customer's matched serial numbers from searchedMachines, each
            // followed by ", ". For example, matches AB120 and XAB12 give "AB120, XAB12, ".
            StringBuilder searchedIdsList;
            try {
               searchedIdsList = new StringBuilder();
               ArrayList<Object> searchedMachineList = searchedMachines.get(customer);
               if (searchedMachineList != null && searchedMachineList.size() > 0) {
                  for (Object object : searchedMachineList) {
                     if (object instanceof AlertDetails) {
                        // Serials are appended only while the customer also has a non-empty entry
                        // in customerMachines.
                        if (customerMachines != null && customerMachines.size() > 0) {
                           searchedIdsList.append(((AlertDetails) object).getSerialNumber()).append(", ");
                        }
                     }
                  }
               } else {
                  AppLog.warning(TAG, "in getView. mSearchedMachineList is empty or zero elements");
               }
               AppLog.warning(TAG, "in getView. searchSrNoList: " + searchedIdsList);
               customerPropertyTextView.setText(searchedIdsList);
            } catch (Exception e) {
               e.printStackTrace();
               AppLog.error(TAG, "Exception in getView: " + e.getMessage());
            }
         } else if ("Search by Mobile Number".equals(searchType)) {
            customerPropertyTextView.setText(customer.getPhone());
            AppLog.debug(TAG, "in getView. mTvCustProperty set text : " + customer.getPhone());
         }

         // Rows for customers with a machine whose registration status is zero get the not-registered icon.
         if (hasUnregisteredMachine(customer)) {
            notRegisteredImageView.setImageResource(R.drawable.not_registered);
         }
         return rowView;
      }
   }

   /**
    * Returns true when any of the customer's machines has registration status 0, which this code treats as
    * not registered; a customer with no machine entry returns false.
    */
   public final boolean hasUnregisteredMachine(DeviceInfo customer) {
      ArrayList<AlertDetails> customerMachines = CustomerListFragment.this.customerMachines.get(customer);
      if (customerMachines != null) {
         for (AlertDetails machine : customerMachines) {
            //if fuel is zero, machine is not registered
            if (machine.getRegistrationStatus() == 0) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Sends an intent with action ACTION_CUSTOMER_CHANGE through LocalBroadcastManager, so only
    * receivers registered with it in this app process get it; the logged value is true when at
    * least one receiver matched.
    */
   public final void sendCustChangeBroadcast() {
      AppLog.debug(TAG, "in sendCustChangeBroadcastToActivityTab");
      Intent intent = new Intent("ACTION_CUSTOMER_CHANGE");
      AppLog.debug(TAG, "in sendCustChangeBroadcastToActivityTab. broadcastSent: " + LocalBroadcastManager.getInstance(context).sendBroadcast(intent));
   }

   /**
    * Reads all customers and their machines, then shows the sorted full list and makes the search
    * icon visible.
    */
   public final void loadCustomers() {
      AppLog.debug(TAG, "in showCustData");
      allCustomers = customerRepository.getAllCustomers();
      if (allCustomers != null) {
         AppLog.debug(TAG, "in showCustData. mAllCustList.size()" + allCustomers.size());
         // Machines are fetched for exactly the loaded customers, so the map keys are these same
         // DeviceInfo objects that rows and searches look up.
         customerMachines = machineMapper.getMachinesByCustomers(allCustomers);
         showList();
         searchIcon.setVisibility(View.VISIBLE);
      } else {
         // With no customer list, the current list and customerMachines stay unchanged and, inside
         // MainTabActivity, the pager moves to its first page; any exception there is only
         // printed.
         AppLog.warning(TAG, "in showCustData. mAllCustList empty");
         try {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainTabActivity) {
               ((MainTabActivity) activity).viewPager.setCurrentItem(0);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
