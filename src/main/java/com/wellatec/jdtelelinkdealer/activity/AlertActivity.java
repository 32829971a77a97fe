package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.AlertStore;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.Alert;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Activity for showing alert status. Allows to call or see log.
 *
 */
public class AlertActivity extends AppCompatActivity{

	public static String TAG = AlertActivity.class.getSimpleName();

	public static String getLogTag()
	{
		return TAG;
	}
	/** 
	 * context: this activity; 
	 * hostActivity: used to request the call permission.
	 */
	private Context context;
	private Activity hostActivity;

	/**
	 * selectedCustomer: passed to this activity from previous tab
	 * tractorList: customer's tractor list
	 * selectedTractor: tractor selected in drawer. null when tractor info not selected.
	 * unseenAlertsByTractor: <KEY: tractor, VALUE: tractor's unseen alert list>
	 * unseenAlertsByType: <KEY: alert type, VALUE: selected tractor's unseen alerts of this type>
	 * latestAlertsByType: <KEY: alert type, VALUE: selected tractor's latest alert of this type>
	 * tractorSelected: set to true when any tractor is selected from drawer
	 * alertCounts: unseen alert count of the selected tractor for each alert type.
	 * returnedFromLog: true when coming back from the log screen
	 * showDrawerOnLoad: while true, the drawer opens once the drawer adapter is filled
	 */
	private DeviceInfo selectedCustomer;
	private ArrayList<AlertDetails> tractorList;
	private AlertDetails selectedTractor;
	private HashMap<AlertDetails, ArrayList<Alert>> unseenAlertsByTractor;
	private HashMap<String, ArrayList<Alert>> unseenAlertsByType;
	private HashMap<String, Alert> latestAlertsByType;
	private boolean tractorSelected;
	private HashMap<String, Integer> alertCounts;
	private boolean returnedFromLog = false;
	private boolean showDrawerOnLoad = true;

	/** custom drawer related objects */
	private RelativeLayout drawerContainer; // drawer content inside DrawerLayout
	private ListView drawerListView; // ListView inside drawerContainer
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;

	private MachineRepository customerStore;
	private AlertStore alertStore;

	/** Alert type icons and count labels */
	ImageView engineOilIcon, coolantTempIcon, serviceDueIcon, simCardIcon, gpsAntennaIcon;
	TextView engineOilText, coolantTempText, serviceDueText, simCardText, gpsAntennaText;

	/** For setting header in toolbar */
	private TextView headerText;
	private static final String REQUIRE_PERMISSION_CALL_PHONE = "android.permission.CALL_PHONE";
	/**
	 * This code is matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CODE_CALL_PHONE = 91;
	/**
	 * This code is matched in onActivityResult to recognise a return from the log screen.
	 */
	public static final int REQUEST_CODE_SHOW_LOG_TRACTOR = 5555; // while starting log screen
	private Dialog permissionDialog;
	private String phoneNumber;

	/**
	 * Receiver when new alert comes when this screen is active.
	 */
	private BroadcastReceiver alertAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			// The action is compared ignoring case and has to match the filter registered in
			// onResume.
			if("jd.registration.alert_added_action".equalsIgnoreCase(paramIntent.getAction())){
				AppLog.debug(getLogTag(), "in onReceive() in BroadcastReceiver. intent: "+paramIntent);
				loadAlerts();
			}else
				AppLog.warning(getLogTag(), "in onReceive in BroadcastReceiver. intent action:"+paramIntent.getAction());		
		}
	};
	
	/**
	 * For each machine in tractor list, fills it SEQUENCE field with unseen alert list size.
	 */
	private void applyTractorAlertCounts()
	{
		AppLog.debug(TAG, "in setUnseenAlertCountOfTractors");
		// Each tractor's count is written into the tractor object itself, where the drawer rows
		// read it.
		for(AlertDetails dtls : tractorList) {
			ArrayList<Alert> alertListForTractor;
			
			/** get corresponding unseen alert list of each tractor for set its alert count */
			alertListForTractor = unseenAlertsByTractor.get(dtls);
			// A tractor that has no entry in the map gets a count of 0.
			if(null != alertListForTractor) {
				AppLog.debug(TAG, "in setUnseenAlertCountOfTractors. for tractor "+dtls.getSerialNumber()+" alertTractorList not null. "+alertListForTractor.size());
				dtls.setAlertCount(alertListForTractor.size());
			} else {
				AppLog.debug(TAG, "in setUnseenAlertCountOfTractors. for tractor "+dtls.getSerialNumber()+" alertTractorList is null");
				dtls.setAlertCount(0);
			}
		}
	}

	
	/**
	 * Opens the drawer container.
	 */
	private void openDrawer() {
		AppLog.debug(TAG, "in showDrawer");
		drawerLayout.openDrawer(drawerContainer);
	}

	/**
	 * Shows popup alerting user about the necessity of phone call permission.
	 */
	private void showCallPermissionDialog() {
		AppLog.debug(TAG, "in showRequirePermissionPopUp. showing dialog");
		try{
			permissionDialog = new Dialog(context);
	        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	       	permissionDialog.setContentView(R.layout.require_permission_dialog);
	       	TextView retryTextView = (TextView)permissionDialog.findViewById(R.id.tv_dialog_message);
	       	retryTextView.setText(context.getString(R.string.require_call_phone_permission_text));
	        permissionDialog.show();
	        Button noButton = (Button) permissionDialog.findViewById(R.id.btn_no_require_permission);
	        Button yesButton = (Button) permissionDialog.findViewById(R.id.btn_yes_require_permission);
	        noButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					AppLog.debug(getLogTag(), "in showRequirePermissionPopUp. Dialog YES clicked");
					permissionDialog.dismiss();
					requestCallPhonePermission();
				}
			});
	        
	        yesButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					AppLog.debug(getLogTag(), "in showRequirePermissionPopUp. Dialog NO clicked");
					permissionDialog.dismiss();
				}
			});
	        
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Check phone permission.
	 */
	private void checkCallPermission()
	{
		AppLog.debug(TAG, "in checkCallPermission");
		int result = ContextCompat.checkSelfPermission(context, REQUIRE_PERMISSION_CALL_PHONE);

		// If the permission is granted, the call is placed at once. If a rationale should be
		// shown, the dialog explains it first. Otherwise the permission is requested straight
		// away.
		if (result == PackageManager.PERMISSION_GRANTED){
			placeCall();

		} else if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, REQUIRE_PERMISSION_CALL_PHONE)) {
			AppLog.debug(TAG, "in checkCallPermission. in shouldShowRequestPermissionRationale");

			showCallPermissionDialog();
		} else {
			AppLog.debug(TAG, "in checkCallPermission. else shouldShowRequestPermissionRationale");
			requestCallPhonePermission();
		}
	}
	/**
	 * Requests the call phone permission.
	 */
	private void requestCallPhonePermission()
	{
		ActivityCompat.requestPermissions(hostActivity, new String[]{REQUIRE_PERMISSION_CALL_PHONE},
				PERMISSION_REQUEST_CODE_CALL_PHONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent) {
		super.onActivityResult(requestCode, resultCode, paramIntent);
		AppLog.debug(TAG, " in onActivityResult");
		// Only a return from the log screen closes the drawer and reloads. Other request codes are
		// ignored.
		if(requestCode == REQUEST_CODE_SHOW_LOG_TRACTOR){ // returning from log screen
			returnedFromLog = true;
			AppLog.debug(TAG, " in onActivityResult. in REQUEST_CODE_SHOW_LOG_TRACTOR casse");
			closeDrawer();
			loadAlerts();
		}
	}

	@Override
	public void onBackPressed() {
		AppLog.debug(TAG, "in onBackPressed");
		/* open the drawer while other tractors still have unseen alerts, else go back */
			if(drawerLayout.isDrawerOpen(drawerContainer) || !shouldShowDrawer()){
					super.onBackPressed();

			}else{
				openDrawer();
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity_layout);

		AppLog.debug(TAG, "in onCreate");
		context = this;
		hostActivity = this;
		// Without extras there is no customer id, so the screen closes.
		if(getIntent().getExtras() != null ){
			/* When from contact satus tab, accepts contact */
			String selectedCustomerId = getIntent().getExtras().getString(AppKeys.selectedCustomerIdFromAlertTabKey);
			selectedCustomer = CustomerDao.getInstance(context).getCustomerById(selectedCustomerId);
			if(selectedCustomer == null) {
				AppLog.error(TAG, "in onCreate. mSelectedCustomerFromTab null, so finishing");
				this.finish();
			}
			
			// initUi must run first, because initActionBarDrawer uses the drawer layout it finds.
			initUi();
			setUpToolbar();
			initActionBarDrawer();	
			/* Starting async task to load data. */
			new FetchTask(FetchRequest.GET_TRACTOR_LIST_OF_CUST).execute(); 
			showDrawerOnLoad = false;
		}
		else
		{
			AppLog.error(TAG, "in onCreate. getIntent().getExtras() null, so finishing");
			this.finish();
		}
	}
	
	/**
	 * Unregisters the alert receiver and dismisses the permission dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertAddedReceiver); 
		
		// The dialog is dismissed only if it was created and is still showing.
		if(permissionDialog != null && permissionDialog.isShowing())
			permissionDialog.dismiss();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.debug(TAG, "in onNewIntent");
		loadAlerts();
	}
	
	/**
	 * Handles toolbar menu click. Any item toggles the drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		AppLog.debug(TAG, "in onOptionsItemSelected");
		paramMenuItem.getItemId();

		/* Open or close drawer with drawerlayout. drawerlayout comprises whole content of AlertActivity */
		if(drawerLayout.isDrawerOpen(drawerContainer)){
			closeDrawer();
		}else{
			openDrawer();
		}
		// The drawer is toggled for every menu item, then the base handling runs.
		return super.onOptionsItemSelected(paramMenuItem);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if(requestCode == PERMISSION_REQUEST_CODE_CALL_PHONE){
			// An empty result array, as when the request is cancelled, is treated like a denial
			// and closes the screen.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLog.debug(TAG, "READ_CONTACTS permission was granted");
				/* user allowed call permission */
				placeCall();
			} else {
				AppLog.warning(TAG, "READ_CONTACTS permission denied. in else in onRequestPermissionsResult. Finishing activity");
				this.finish();
			}
		}
	}
 

	@Override
	protected void onResume() {
		super.onResume();

		try{
			// The receiver is registered on every resume and unregistered only in onDestroy.
			LocalBroadcastManager.getInstance(this).registerReceiver(alertAddedReceiver, new IntentFilter("jd.registration.alert_added_action")) ;
		}catch(Exception e){e.printStackTrace();}

	}

	/**
	 * Starts a call screen, first tries with 'CALL' intent, if it fails, starts a 'DIAL' intent
	 * activity where user have to manually make the call. 
	 */
	private void placeCall() {
		
		// ACTION_CALL needs the call permission. If starting it throws, ACTION_DIAL opens the
		// dialer with the number filled in and the user places the call.
		try{
			Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
		}catch(Exception ex){ 
			ex.printStackTrace();

			try{
				Intent intent = new Intent(Intent.ACTION_DIAL);
	            intent.setData(Uri.parse("tel:" + phoneNumber));
	            startActivity(intent);
			}catch(Exception exc){
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Initializes toolbar, 
	 */
	private void setUpToolbar() {
		AppLog.debug(TAG, "in createToolbar");
		Toolbar toolbar;
		// noinspection ConstantConditions
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	/**
	 * Reloads the unseen alerts of all tractors and, when a tractor is selected,
	 * its unseen and latest alerts of each type.
	 */
	private void loadAlerts()
	{
		AppLog.debug(TAG, "in getAlertsForTractorAndShow");
		new FetchTask(FetchRequest.GET_UNSEEN_ALERT_LIST_FOR_TRACTOR_LIST).execute();

		// The per-type fetches need a selected tractor. Before one is chosen, only the drawer
		// counts are reloaded.
		if(this.selectedTractor != null)
		{
			new FetchTask(FetchRequest.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_TRACTOR).execute();
			new FetchTask(FetchRequest.GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_TRACTOR).execute();
		}
		else
		{
			AppLog.warning(TAG, "in getAlertsForTractorAndShow. " +
					"GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_TRACTOR & " +
					"GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_TRACTOR not called as mSelectedTractor null");
		}

	}
	
	/**
	 * Closes the drawer container.
	 */
	private void closeDrawer(){
		drawerLayout.closeDrawer(drawerContainer);
	}
	
	/**
	 * Initializes Drawable/Drawer icon which becomes the icon of Actionbar in this case
	 * the toolbar. 
	 */
	private void initActionBarDrawer() {
		AppLog.debug(TAG, "in inItActionBarDrawer");
		try{

			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.empty_label, R.string.empty_label) {
				@Override
				public void onDrawerOpened(View paramView) {
					super.onDrawerOpened(paramView);
					invalidateOptionsMenu();
				}

				@Override
				public void onDrawerClosed(View paramView) {
					super.onDrawerClosed(paramView);
					invalidateOptionsMenu();
				}
			};
			drawerLayout.addDrawerListener(drawerToggle);

			if(getSupportActionBar() != null){
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			} else{
				AppLog.error(TAG, "in enableActionBarIconForDrawerClose. getSupportActionBar() null");	
			}

		}catch(Exception ex){
			ex.printStackTrace();
			AppLog.error(TAG, "in inItActionBarDrawer. got exception: "+ex.getMessage());	
		}
	}

	/**
	 * Initialize all widgets for this layout
	 */
	private void initUi()
	{
		AppLog.debug(TAG, "in initUi");
		customerStore = MachineRepository.getInstance(context);
		alertStore = AlertStore.getInstance(context);

		/** Inner ImageView */
		ImageView imageCallCustomer = (ImageView)findViewById(R.id.img_call_customer);
		engineOilIcon = (ImageView)findViewById(R.id.img_engine_oil_low);
		coolantTempIcon = (ImageView)findViewById(R.id.img_eng_coolent_temp);
		serviceDueIcon = (ImageView)findViewById(R.id.img_service_due);
		simCardIcon = (ImageView)findViewById(R.id.img_sim_card_change);
		gpsAntennaIcon = (ImageView)findViewById(R.id.img_gps_ant_tamp);

		/** Inner textview */
		engineOilText = (TextView)findViewById(R.id.txt_engine_oil_low);
		coolantTempText = (TextView)findViewById(R.id.txt_eng_coolent_temp);
		serviceDueText = (TextView)findViewById(R.id.txt_service_due);
		simCardText = (TextView)findViewById(R.id.txt_sim_card_change);
		gpsAntennaText = (TextView)findViewById(R.id.txt_gps_ant_tamp);

		/** Drawer widgets */
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_parent_layout_alert);
		drawerContainer = (RelativeLayout)findViewById(R.id.drawer_ll_alert);
		drawerListView = (ListView)findViewById(R.id.mDrawerListViewAlertTractor);
		drawerListView.setOnItemClickListener(new TractorItemClickListener());

		LinearLayout parentEngineOilLow = (LinearLayout)findViewById(R.id.ll_parent_engine_oil_low);
		LinearLayout parentEngineCoolantTemp = (LinearLayout)findViewById(R.id.ll_parent_eng_coolent_temp);
		LinearLayout parentGpsAntenna = (LinearLayout)findViewById(R.id.ll_parent_gps_ant_tamp);
		LinearLayout parentServiceDue = (LinearLayout)findViewById(R.id.ll_parent_service_due);
		LinearLayout parentSimCard = (LinearLayout)findViewById(R.id.ll_parent_sim_card_change);
		
		imageCallCustomer.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The number is read when the icon is tapped. A null number does nothing.
				phoneNumber = selectedCustomer.getPhone();
				if(phoneNumber != null){
					checkCallPermission();
				}
			}
		});

		parentEngineOilLow.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Taps on the alert types are ignored until a tractor has been chosen in the
				// drawer.
				if(tractorSelected){
					/* engine oil */
					Intent intent = new Intent(context, AlertLogActivityTractor.class);
					// The log screen gets the tractor through AppState and the counts as an extra.
					// The counts are the ones last stored by refreshAlertCountLabels.
					AppState.currentMachine = selectedTractor;
					intent.putExtra("KEY_HASH_MAP", alertCounts);
					intent.putExtra("KEY_SELECTED_ALERT_ON_ALERT_SCREEN", "engine_oil_pressure_low");
					startActivityForResult(intent, REQUEST_CODE_SHOW_LOG_TRACTOR);
				}
			}
		});
		
		parentEngineCoolantTemp.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if(tractorSelected){
					/* engine coolant temperature */
					Intent intent = new Intent(context, AlertLogActivityTractor.class);
					AppState.currentMachine = selectedTractor;
					intent.putExtra("KEY_HASH_MAP", alertCounts);
					intent.putExtra("KEY_SELECTED_ALERT_ON_ALERT_SCREEN", "engine_coolant_temperature_high");
					startActivityForResult(intent, REQUEST_CODE_SHOW_LOG_TRACTOR);
				}
			}
		});
		
		parentGpsAntenna.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {			
				if(tractorSelected){
					/* GPS ANTENNA */
					Intent intent = new Intent(context, AlertLogActivityTractor.class);
					AppState.currentMachine = selectedTractor;
					intent.putExtra("KEY_HASH_MAP", alertCounts);
					intent.putExtra("KEY_SELECTED_ALERT_ON_ALERT_SCREEN", "gps_antenna_tampered");
					startActivityForResult(intent, REQUEST_CODE_SHOW_LOG_TRACTOR);
				}
			}
		});
		
		parentServiceDue.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if(tractorSelected){
					/* service due */
					Intent intent = new Intent(context, AlertLogActivityTractor.class);
					AppState.currentMachine = selectedTractor;
					intent.putExtra("KEY_HASH_MAP", alertCounts);
					intent.putExtra("KEY_SELECTED_ALERT_ON_ALERT_SCREEN", "service_due");
					startActivityForResult(intent, REQUEST_CODE_SHOW_LOG_TRACTOR);
				}
			}
		});
		
		parentSimCard.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if(tractorSelected){
					/* sim card */
					Intent intent = new Intent(context, AlertLogActivityTractor.class);
					AppState.currentMachine = selectedTractor;
					intent.putExtra("KEY_HASH_MAP", alertCounts);
					intent.putExtra("KEY_SELECTED_ALERT_ON_ALERT_SCREEN", "sim_card_tamper");
					startActivityForResult(intent, REQUEST_CODE_SHOW_LOG_TRACTOR);
				}
			}
		});

		/** TextView for dealer name */
		headerText = (TextView)findViewById(R.id.tv_alert_activity_header);
		setTitle(getResources().getString(R.string.alert_status));
	}

	/**
	 * Fills the drawer adapter with the tractor list. Does nothing when the tractor
	 * list or the unseen alert map is still null.
	 */
	public void refreshDrawerAdapter(){
		AppLog.debug(TAG, "in initializeDrawerAdapterTractor");
		// The drawer is filled only after both the tractor list and the unseen alert map have been
		// loaded.
		if(unseenAlertsByTractor == null || tractorList == null){
			
			AppLog.error(TAG, "in initializeDrawerAdapterTractor. mHashMap_Tractor_UnseenAlertList is null " +
					"or mTractorListOfCust is null");
			return;
		}
		final BaseAdapter adapterTractor = new TractorDrawerAdapter(context);
		drawerListView.setAdapter(adapterTractor);
		adapterTractor.notifyDataSetChanged();	
		/* since the adapter is now refreshed, open the drawer if still flagged for the first load,
		 * unless returning from the log screen. */

		{

			// The refresh caused by returning from the log screen leaves the drawer as it is and
			// clears the flag, so only that one refresh is skipped and later refreshes open the
			// drawer again while showDrawerOnLoad is true.
			if(!returnedFromLog){
				if(showDrawerOnLoad)
					openDrawer();
			}else{
				/** Reset the flag once the refresh after the log screen is handled. */
				returnedFromLog = false;
			}	
		}

	}

	/**
	 * Returns true when a tractor other than the selected one has unseen alerts.
	 */
	private boolean shouldShowDrawer() {
		AppLog.debug(TAG, "in isNeedToShowDrawer");
		try {
			if(unseenAlertsByTractor != null){
				AppLog.debug(TAG, "in isNeedToShowDrawer. in if(null != mHashMap_Tractor_UnseenAlertList)");

				 // With no tractor selected, any tractor with a non-empty unseen list counts. Once
				 // one is selected, only the other tractors count. Null or empty lists never
				 // count.
				 for(Map.Entry<AlertDetails, ArrayList<Alert>> entry : unseenAlertsByTractor.entrySet()) {
					 AlertDetails key = entry.getKey();

					 if(this.selectedTractor == null){
						AppLog.debug(TAG, "in isNeedToShowDrawer. mSelectedTractor null");
						ArrayList<Alert> value = entry.getValue();
						if(value != null && value.size() > 0){
							return true;
						}
					}else if(!key.equals(selectedTractor)){
						AppLog.debug(TAG, "in isNeedToShowDrawer. mSelectedTractor not null and for diff tractor");
						ArrayList<Alert> value = entry.getValue();
						if(value != null && value.size() > 0){
							return true;
						}
					}

				}
			}
			AppLog.debug(TAG, "in isNeedToShowDrawer. after both ifs");
		} catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * When user selects any of the tractor from drawer. 
	 */
	private class TractorItemClickListener implements android.widget.AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
				int position, long arg3) {
			AppLog.debug(TAG, "in DrawerItemClickListenerTractor");
			// Once set, this flag stays true for the rest of the activity's life.
			tractorSelected = true;
			AlertActivity.this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			// The position indexes tractorList directly, because the adapter rows are built in
			// list order.
			selectedTractor = (AlertDetails)tractorList.get(position);

			// The header shows the customer's name on the first line and the tractor's serial
			// number on the second.
			headerText.setText(selectedCustomer.getCustomerName()+"\n"+selectedTractor.getSerialNumber());
			closeDrawer(); // user action
			/* Reloads all type of alerts for selected tractor. */
			loadAlerts();
		}
	}

	/**
	 * Kinds of data loaded by FetchTask.
	 */
	public enum FetchRequest{
		GET_TRACTOR_LIST_OF_CUST,
		GET_UNSEEN_ALERT_LIST_FOR_TRACTOR_LIST,
		GET_UNSEEN_ALERT_LIST_FOR__LIST,

		GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_TRACTOR,
		GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_,
		GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_TRACTOR,
		GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_,
	}

	/**
	 * 
	 * Loads tractors and alerts in the background and updates the screen afterwards.
	 * 
	 */
	private class FetchTask extends AsyncTask<FetchRequest, Void, Object>
	{
		/* Used to determine which type of data to process */
		private FetchRequest requestType;

		public FetchTask(FetchRequest requestType) {
			this.requestType = requestType;
		}

		/**
		 * The varargs are ignored. The kind of work comes from the constructor, and results are
		 * stored in the activity fields.
		 */
		protected Object doInBackground(FetchRequest... tasks)
		{
			try {
				switch(requestType)
				{
				case GET_TRACTOR_LIST_OF_CUST:
					tractorList = customerStore.getMachinesByCustomer(selectedCustomer);
					return tractorList;
				case GET_UNSEEN_ALERT_LIST_FOR_TRACTOR_LIST:
					unseenAlertsByTractor = alertStore.getUnseenAlertsByMachine(tractorList);
					// Runs on the background thread so that every tractor's alert count is set
					// before onPostExecute refreshes the drawer adapter that reads it.
					applyTractorAlertCounts();
					return unseenAlertsByTractor;
				case GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_TRACTOR:
					unseenAlertsByType = alertStore.getUnseenAlertsByType(selectedTractor);
					return unseenAlertsByType;
				case GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_TRACTOR:
					latestAlertsByType = alertStore.getLatestAlertsByType(selectedTractor);
					return latestAlertsByType;
				}
				// A request type without a case, or any exception, leaves the fields unchanged and
				// returns null.
				return null;
			} catch (Exception e) {
				AppLog.info(getLogTag(), "in Exception in AsyncGetData");
				e.printStackTrace();

			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Each branch reads the activity fields, not the result, so a failed load is seen
			// through the null checks.
			switch(requestType)
			{
			case GET_TRACTOR_LIST_OF_CUST:
				// A null or empty tractor list ends the chain here. No unseen alert fetch is
				// started and the drawer is not locked.
				if(tractorList == null || tractorList.size() <= 0){
					AppLog.warning(getLogTag(), "Tractor list empty");
					break;
				}
				//start UnassignedAlert filler asynctask
				new FetchTask(FetchRequest.GET_UNSEEN_ALERT_LIST_FOR_TRACTOR_LIST).execute();
				// The drawer stays locked open, so a tractor must be picked first. The item click
				// listener unlocks it.
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
				break;
			case GET_UNSEEN_ALERT_LIST_FOR_TRACTOR_LIST:
				refreshDrawerAdapter();
				break;
			case GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_TRACTOR:
				if(unseenAlertsByType != null){
					refreshAlertCountLabels(); // Puts their value in hashmap and set it in user interface 
				}else{
					AppLog.error(getLogTag(), "in onPostExecute. mHashMap_AlertType_UnseenAlertListTractor empty");
				}
				break;
			case GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_TRACTOR:
					if(latestAlertsByType != null){
						refreshAlertIcons();
					} else{
						AppLog.error(getLogTag(), "in onPostExecute. mHashMap_AlertType_LatestAlertTractor empty");
					}
				break;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	private class TractorDrawerAdapter extends BaseAdapter{

		private Context context;
		private LayoutInflater inflater;

		TractorDrawerAdapter(Context context){
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public AlertDetails getItem(int paramInt) {
			return tractorList.get(paramInt);
		}

		@Override
		public int getCount() {
			return tractorList.size();
		}

		@Override
		public long getItemId(int paramInt) {
			return paramInt;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			// A new row is inflated on every call and the recycled view is not reused, so every
			// row shows current data.
			view = inflater.inflate(R.layout.drawer_item_alert_layout,
					viewGroup, false);
			ImageView imageView = (ImageView)view.findViewById(R.id.iv_drawer_layout);
			TextView nameTextView = (TextView)view.findViewById(R.id.tv_drawer_layout_machine_name);
			TextView alertCountTextView = (TextView)view.findViewById(R.id.tv_drawer_layout_alert_count);

			/* Extract data from the list and assign to each part of current row. */
			AlertDetails tractorDetails = (AlertDetails)tractorList.get(position);
			imageView.setImageResource(R.drawable.tractor);
			nameTextView.setText(tractorDetails.getSerialNumber());
			AppLog.debug(getLogTag(), "in getView. tractorName: "+tractorDetails.getSerialNumber()+"    AlertCount(): "+tractorDetails.getAlertCount());

			/* Logic to show unread alert count : Alert count is made visible iff count > 0. */
			Integer alertInt = tractorDetails.getAlertCount();
			// The alert count was set for every tractor in the list by applyTractorAlertCounts. A
			// count of 0 hides the label, for example 3 shows "3".
			if(alertInt > 0){ 
				AppLog.debug(getLogTag(), "in getView. for tractor "+tractorDetails.getSerialNumber()+" in if made VISIBLE");
				alertCountTextView.setText(String.valueOf(alertInt));
				alertCountTextView.setVisibility(View.VISIBLE);
			}else{
				AppLog.debug(getLogTag(), "in getView. for tractor "+tractorDetails.getSerialNumber()+" in else made INVISIBLE");
				alertCountTextView.setVisibility(View.INVISIBLE);
			}

			return view;

		}		
	}

	/**
	 * Sets each alert icon red or green from the selected tractor's latest alert of that type.
	 * Without an alert of a type, its icon is green.
	 */
	private void refreshAlertIcons() {
		AppLog.debug(TAG, "in setImagesTractor");

		/* *********** ENGINE PRESSURE LOW **************** */
		Alert latestEngineOilPressureLowAlert;
		// A missing latest alert of a type always shows the green icon.
		latestEngineOilPressureLowAlert = latestAlertsByType.get("engine_oil_pressure_low");

		// alert present
		if(latestEngineOilPressureLowAlert != null){
			// For engine oil, coolant and service due, alert status 1 means red and any other status
			// means green.
			if(latestEngineOilPressureLowAlert.getAlertStatus() == 1){
				engineOilIcon.setImageResource(R.drawable.engine_oil_pressure_red);
			}else{
				engineOilIcon.setImageResource(R.drawable.engine_oil_pressure_green);
			}
		}else{
			engineOilIcon.setImageResource(R.drawable.engine_oil_pressure_green);
		}

		/* *********** ENGINE COOLANT TEMP HIGH **************** */
		Alert latestEngineCoolantTemperatureHigh;
		latestEngineCoolantTemperatureHigh = latestAlertsByType.get("engine_coolant_temperature_high");
		if(latestEngineCoolantTemperatureHigh != null){
			if(latestEngineCoolantTemperatureHigh.getAlertStatus() == 1){
				coolantTempIcon.setImageResource(R.drawable.coolant_temp_red);
			}else{
				coolantTempIcon.setImageResource(R.drawable.coolant_temp_green);
			}
		}else{
			coolantTempIcon.setImageResource(R.drawable.coolant_temp_green);
		}

		/* *********** GPS_ANTENNA TAMPERED **************** */
		Alert latestGpsAntennaAlert;
		latestGpsAntennaAlert = latestAlertsByType.get("gps_antenna_tampered");
		if(latestGpsAntennaAlert != null){
			// For GPS antenna and SIM card, the test is reversed: alert status 0 means red and any
			// other status means green.
			if(latestGpsAntennaAlert.getAlertStatus() == 0){
				gpsAntennaIcon.setImageResource(R.drawable.gps_antena_tamp_red);
			}else{
				gpsAntennaIcon.setImageResource(R.drawable.gps_antena_tamp_green);
			}
		}else{
			gpsAntennaIcon.setImageResource(R.drawable.gps_antena_tamp_green);
		}

		/* *********** SERVICE DUE **************** */
		Alert latestServiceDueAlert;
		latestServiceDueAlert = latestAlertsByType.get("service_due");
		if(latestServiceDueAlert != null){
			if(latestServiceDueAlert.getAlertStatus() == 1){
				serviceDueIcon.setImageResource(R.drawable.service_due_red);
			}else{
				serviceDueIcon.setImageResource(R.drawable.service_due_green);
			}
		}else{
			serviceDueIcon.setImageResource(R.drawable.service_due_green);
		}


		/* *********** SIM CARD TAMPERED **************** */
		Alert latestSimCardAlert;
		latestSimCardAlert = latestAlertsByType.get("sim_card_tamper");
		if(latestSimCardAlert != null){
			if(latestSimCardAlert.getAlertStatus() == 0){
				simCardIcon.setImageResource(R.drawable.no_sim_red);
			}else{
				simCardIcon.setImageResource(R.drawable.sim_green);
			}
		}else{
			simCardIcon.setImageResource(R.drawable.sim_green);
		}
	}

	/**
	 * Counts the selected tractor's unseen alerts of each type, stores the counts
	 * in alertCounts and shows them.
	 */
	private void refreshAlertCountLabels()
	{
		AppLog.debug(TAG, "in setAlertCountTractor");

		// Every one of the five alert types always gets an entry, 0 when the type has no list, so
		// the log screen receives a count for each type.
		alertCounts  = new HashMap<>(Alert.alertCodes.length);
		int length = 0;
		ArrayList<Alert> alertListEngineOil;
		// A missing list and an empty list both store 0 and hide the label.
		alertListEngineOil = unseenAlertsByType.get("engine_oil_pressure_low");
		if(null != alertListEngineOil){
			AppLog.debug(TAG, "in setAlertCountTractor. in if(null != alertTractorList)");
			length = alertListEngineOil.size();
			alertCounts.put("engine_oil_pressure_low", length);

			if(length > 0){
				engineOilText.setText(String.valueOf(length));
				engineOilText.setVisibility(View.VISIBLE);
			}else{
				engineOilText.setVisibility(View.INVISIBLE);
			}
		}else{
			AppLog.debug(TAG, "in setAlertCountTractor. in else of (null != alertTractorList)");
			alertCounts.put("engine_oil_pressure_low", 0);
			engineOilText.setVisibility(View.INVISIBLE); 
		}


		/* *********** ENGINE COOLANT TEMP HIGH **************** */
		ArrayList<Alert> alertListCoolantHigh;
		alertListCoolantHigh = unseenAlertsByType.get("engine_coolant_temperature_high");
		if(null != alertListCoolantHigh){
			length = alertListCoolantHigh.size();
			alertCounts.put("engine_coolant_temperature_high", length);

			if(length > 0){
				coolantTempText.setText(String.valueOf(length));
				coolantTempText.setVisibility(View.VISIBLE);
			}else{
				coolantTempText.setVisibility(View.INVISIBLE);
			}
		}else{
			alertCounts.put("engine_coolant_temperature_high", 0);
			coolantTempText.setVisibility(View.INVISIBLE); 
		}


		/* *********** GPS ANTENNA  **************** */
		ArrayList<Alert> alertListGpsAntenna;
		alertListGpsAntenna = unseenAlertsByType.get("gps_antenna_tampered");
		if(null != alertListGpsAntenna){
			length = alertListGpsAntenna.size();
			alertCounts.put("gps_antenna_tampered", length);

			if(length > 0){
				gpsAntennaText.setText(String.valueOf(length));
				gpsAntennaText.setVisibility(View.VISIBLE);
			}else{
				gpsAntennaText.setVisibility(View.INVISIBLE);
			}
		}else{
			alertCounts.put("gps_antenna_tampered", 0);
			gpsAntennaText.setVisibility(View.INVISIBLE); 
		}

		/* *********** SERVICE DUE **************** */
		ArrayList<Alert> alertListServiceDue;
		alertListServiceDue = unseenAlertsByType.get("service_due");
		if(null != alertListServiceDue){
			length = alertListServiceDue.size();
			alertCounts.put("service_due", length);

			if(length > 0){
				serviceDueText.setText(String.valueOf(length));
				serviceDueText.setVisibility(View.VISIBLE);
			}else{
				serviceDueText.setVisibility(View.INVISIBLE);
			}
		}else{
			alertCounts.put("service_due", 0);
			serviceDueText.setVisibility(View.INVISIBLE); 
		}

		/* *********** SIM CARD TAMPERED **************** */
		ArrayList<Alert> alertListSimTamper;
		alertListSimTamper = unseenAlertsByType.get("sim_card_tamper");
		// The length is reset here because it still holds the service due count. Without the
		// reset, a missing SIM list would show that count.
		length = 0;
		if(null != alertListSimTamper){
			length = alertListSimTamper.size();
		}
		// Both branches store the count, so an entry for this type is always present.
		if(length > 0){
			alertCounts.put("sim_card_tamper", length);

			simCardText.setText(String.valueOf(length));
			simCardText.setVisibility(View.VISIBLE);
		} else{
			alertCounts.put("sim_card_tamper", length); // put count
			simCardText.setVisibility(View.INVISIBLE);
		}

	}
}
