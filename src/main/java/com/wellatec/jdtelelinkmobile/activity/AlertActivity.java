/*
 * Shows the unseen alerts of one selected machine as a list of alert types, with a side drawer
 * listing the machines and their unseen counts. onCreate loads the machines and their unseen
 * alerts into machineAlerts. It then picks a machine from the notification extras, the cached
 * current machine or the stored global selection, and otherwise locks the drawer open so the user
 * must choose. Choosing a machine runs AlertLoadTask twice in a chain, first filling unseenAlerts
 * and then alertsByType, after which populateAlertList builds, sorts and shows the rows. A local
 * broadcast and the return from the log screen both reload this data, and the paths share the
 * cached repositories and SettingsCache tractor slots.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.alert.model.AlertBase;
import app.alert.model.AlertBatch;
import app.alert.model.AlertItem;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alerts.store.AlertStore;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorQuery;
import app.alerts.store.TractorReportDao;
import app.session.SettingsCache;
import app.sms2.SmsReadTask;
import app.util2.AppUtils;
import app.util2.Constants.VehicleType;
import app.util2.DateUtils;
import app.util2.Logger;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AlertActivity extends AppCompatActivity {
	public static String TAG = AlertActivity.class.getSimpleName();
	/**
	 * Boolean extra key. When it is true in the launching intent, readIntentExtras and onNewIntent
	 * jump to the machine with unseen alerts instead of the default machine.
	 */
	public final static String KEY_IS_STARTED_FROM_NOTIFICATION = "KEY_IS_STARTED_FROM_NOTIFICATION";
	
	/**
	 * Extra key under which a clicked row passes unseenCountByType to the log screen.
	 */
	final static String KEY_HASH_MAP = "KEY_HASH_MAP";
	/**
	 * Extra key carrying the clicked alert type name to the log screen.
	 */
	final static String KEY_SELECTED_ALERT_ON_ALERT_SCREEN = "KEY_SELECTED_ALERT_ON_ALERT_SCREEN";
	
	public RelativeLayout drawerContainer;
	public TextView headerText;
	public ListView alertListView;
	public ListView drawerListView;
	public AlertBase alertTypes;
	public Context context;
	public MachineInfo selectedMachine;
	public ArrayList<MachineInfo> machines;
	public TractorQuery machineRepository;
	public ArrayList<AlertBatch> alertRows;
	public TractorReportDao alertRepository;
	/**
	 * Unseen alerts per machine, loaded from AlertStore for the machines list in onCreate and on
	 * each alert broadcast. Lookups rely on MachineInfo equals and hashCode.
	 * getMachinesWithUnseenAlerts, hasOtherMachineAlerts and updateUnseenCounts all read it.
	 */
	public HashMap<MachineInfo,ArrayList<AlertBase>> machineAlerts = new HashMap<>();
	/**
	 * Unseen alerts per alert type for the selected machine, replaced by the first AlertLoadTask
	 * step in the background. A type with no entry here counts as zero unseen.
	 */
	public HashMap<String,ArrayList<AlertBase>> unseenAlerts = new HashMap<>();
	/**
	 * Unseen count per alert type, rebuilt by populateAlertList and handed to the log screen when
	 * a row is clicked.
	 */
	public HashMap<String, Integer> unseenCountByType;
	/**
	 * Latest alert per alert type for the selected machine, set by the second AlertLoadTask step.
	 * Its keys decide which rows populateAlertList shows.
	 */
	public HashMap<String, AlertBase> alertsByType;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle mDrawerToggle;
	public String alertLabel;
	/**
	 * Set from the launching intent in readIntentExtras. onCreate skips selectDefaultMachine when
	 * it is true, because the notification path has already chosen a machine.
	 */
	public boolean isFromNotification = false;
	
	/**
	 * Acts only when the intent has extras and SettingsCache.selectedTractor is set; with no
	 * selected tractor it opens the drawer. From a notification it starts SmsReadTask and then
	 * counts the machines with unseen alerts: none falls back to selectDefaultMachine, exactly one
	 * is selected and loaded, and two or more open the drawer so the user picks. Any exception
	 * also falls back to selectDefaultMachine.
	 */
	public final void readIntentExtras() {
		try {
			Bundle bundle = getIntent().getExtras();
			Logger.logInfoWithFile(TAG, "bundle: "+bundle);
			
			if (bundle != null) {
				isFromNotification = bundle.getBoolean(KEY_IS_STARTED_FROM_NOTIFICATION);
				
				selectedMachine = SettingsCache.selectedTractor;
				if(selectedMachine == null){
					Logger.logError(TAG, "in checkIfActivityStartFrmNotification. mSelectedMachine null in getIntent()");
					openDrawer();
				} else {
					Logger.logInfoWithFile(TAG, "in checkIfActivityStartFrmNotification. flagIsFromNotification: "+isFromNotification);
					if(isFromNotification){
						try {
							Logger.logDebug(TAG, "in checkIfActivityStartFrmNotification. calling AsyncReadDataUser");
							// Failures of SmsReadTask are caught here so the machine selection
							// below still runs.
							new SmsReadTask(this.context).execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Reads machineAlerts, so onCreate must fill it before this method is
						// called.
						ArrayList<MachineInfo> machineListHavingUnseenAlert = getMachinesWithUnseenAlerts();
						Logger.logInfoWithFile(TAG, "in checkIfActivityStartFrmNotification. machineListHavingUnseenAlert.size: "+machineListHavingUnseenAlert.size());
						if(machineListHavingUnseenAlert.size() == 0){
							Logger.logError(TAG, "in checkIfActivityStartFrmNotification. this shouldn't have happened");
							selectDefaultMachine();
						} else if(machineListHavingUnseenAlert.size() == 1) {
							MachineInfo machineHavingUnseenAlert = machineListHavingUnseenAlert.get(0);
							Logger.logInfoWithFile(TAG, "in checkIfActivityStartFrmNotification. mSelectedMachine.name: "+machineHavingUnseenAlert.getMachineName());
							selectedMachine = machineHavingUnseenAlert;
							// previousTractor records the last machine shown and is set on each
							// selection path.
							SettingsCache.previousTractor = machineHavingUnseenAlert;
							closeDrawer();
							
							if (machineHavingUnseenAlert instanceof Machine) {
								// touch AlertItem so its static data is initialised
								Object defaultAlert = AlertItem.DEFAULT_VALUE;
								TractorDao.getInstance(this.context);
								// alertRepository must be assigned before AlertLoadTask runs,
								// because the task reads it in doInBackground.
								this.alertRepository = AlertStore.getInstance(this.context);
							}

							// On this path the header is the machine name alone, without
							// alertLabel in front.
							headerText.setText(machineHavingUnseenAlert.getMachineName());
							new AlertLoadTask(machineHavingUnseenAlert, RequestType.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE).execute();
							updateUsageString(machineHavingUnseenAlert);
						} else {
							openDrawer();
						}
					} else {
						Logger.logInfoWithFile(TAG, "in checkIfActivityStartFrmNotification. isFromNoti false");
					}
				}
			} else {
				Logger.logInfoWithFile(TAG, "in checkIfActivityStartFrmNotification. bundle null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			selectDefaultMachine();
		}
	}
	
	/**
	 * Chooses the machine to show. SettingsCache.currentTractor wins if it is set. Otherwise the
	 * globally stored id and type are read, and only the Tractor type is looked up in machines. If
	 * nothing is found, the drawer opens and is locked, so the user must pick a machine through
	 * MachineClickListener, which unlocks it.
	 */
	public void selectDefaultMachine() {
		Logger.logInfoWithFile(TAG, "in checkShowDrawer");
		if (SettingsCache.currentTractor != null){
			Logger.logInfoWithFile(TAG, "in checkShowDrawer. in first if");
			selectedMachine = SettingsCache.currentTractor;
			
			if (selectedMachine instanceof Machine) {
				// touch AlertItem so its static data is initialised
				Object defaultAlert = AlertItem.DEFAULT_VALUE;
				TractorDao.getInstance(this.context);
				this.alertRepository = AlertStore.getInstance(this.context);
			}
			
			Logger.logInfoWithFile(TAG, "in checkShowDrawer. mSelectedMachine: "+selectedMachine.getMachineName());
			SettingsCache.previousTractor = selectedMachine;
			// Starts the two-step load that ends in populateAlertList. The header and drawer icon
			// are set at once, without waiting for the load.
			new AlertLoadTask(selectedMachine,RequestType.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE).execute();
			updateUsageString(selectedMachine);
			enableDrawerIcon();
			headerText.setText(alertLabel + " " + selectedMachine.getMachineName());
		} else {
			Logger.logInfoWithFile(TAG, "in checkShowDrawer. in first else");
			int machineId = AppUtils.getGlobalSelectedMachineId(this.context);
			VehicleType machineType = AppUtils.getGlobalSelectedMachineType(this.context);

			MachineInfo found = null;
			// Other vehicle types leave found null, which leads to the locked drawer below.
			if (machineType == VehicleType.Tractor) {
				found = AppUtils.findMachineById(this.machines, machineId);
				
				// touch AlertItem so its static data is initialised
				Object defaultAlert = AlertItem.DEFAULT_VALUE;
				TractorDao.getInstance(this.context);
				this.alertRepository = AlertStore.getInstance(this.context);
			}
			
			if(found == null){
				Logger.logInfoWithFile(TAG, "in checkShowDrawer. in inner if");
				openDrawer();
				// keep the drawer locked open
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			} else {
				Logger.logInfoWithFile(TAG, "in checkShowDrawer. in inner else. mSelectedMachine: "+found.getMachineName());
				// Caching the found machine as currentTractor lets the next call take the first
				// branch directly.
				SettingsCache.currentTractor = found;
				selectedMachine = found;
				SettingsCache.previousTractor = found;
				new AlertLoadTask(found,RequestType.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE).execute();
				closeDrawer();
				updateUsageString(selectedMachine);
				enableDrawerIcon();
				headerText.setText(alertLabel + " " + selectedMachine.getMachineName());
			}
		}
	}

	public final void openDrawer() {
		drawerLayout.openDrawer(drawerContainer);
	}

	public final void closeDrawer() {
		drawerLayout.closeDrawer(drawerContainer);
	}

	/**
	 * Builds rows from alertsByType, so only types that have a latest alert get a row. Each type's
	 * unseen list comes from unseenAlerts, and its size is recorded in unseenCountByType, with
	 * zero when the list is missing. isPriorityAlert splits the rows into a flagged list and the
	 * rest; each list is sorted with its own comparator, and the flagged rows go first. For
	 * example, with three types of which one is flagged, the flagged row sits at position 0 and
	 * the other two follow in AlertTypeComparator order.
	 */
	public final void populateAlertList() {
		HashMap<String, AlertBase> alertTypeUnseenAlertList = this.alertsByType;
		
		ArrayList<AlertBatch> needAttentionList = new ArrayList<>();
		ArrayList<AlertBatch> restOfTheAlertsList = new ArrayList<>();
		
		if (selectedMachine instanceof  Machine) {
			// Sized to the number of known alert types. Creating a new map on each call drops the
			// counts of the previous machine.
			this.unseenCountByType = new HashMap<>(AlertItem.alertTypes.length);
		}

		for (Map.Entry<String, AlertBase> entry : alertTypeUnseenAlertList.entrySet()){
			String alertType = entry.getKey();
			AlertBase latestAlert = entry.getValue();
			
			ArrayList<AlertBase> unseenAlertList = this.unseenAlerts.get(alertType);
			
			Integer alertListSize = new Integer(0);
			if(unseenAlertList == null) {
				this.unseenCountByType.put(alertType, alertListSize);
			} else {
				alertListSize = unseenAlertList.size();
				this.unseenCountByType.put(alertType, alertListSize);
			} 
			
			boolean isPriorityAlert = isPriorityAlert(alertType, latestAlert, unseenAlertList);
			if(isPriorityAlert){
				AlertBatch alertItem = new AlertBatch(alertType, unseenAlertList, latestAlert,true);
				needAttentionList.add(alertItem);
			}else {
				AlertBatch alertItem = new AlertBatch(alertType, unseenAlertList, latestAlert,false);
				restOfTheAlertsList.add(alertItem);
			}
		}
		
		Collections.sort(needAttentionList, new AlertCountComparator());
		
		Collections.sort(restOfTheAlertsList, new AlertTypeComparator());
		
		// alertRows is the list the click handler indexes by position, so it must stay the same
		// list the adapter shows.
		this.alertRows = new ArrayList<>(needAttentionList.size()+restOfTheAlertsList.size());
		this.alertRows.addAll(needAttentionList);
		this.alertRows.addAll(restOfTheAlertsList);
		
		
		AlertListAdapter alertAdapter = new AlertListAdapter(context, this.alertRows);
		alertListView.setAdapter(alertAdapter);
		alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int position, long l) {
				AlertBatch alertItem = alertRows.get(position);
				
				Intent log;
				
				// Job-timer-cleared alerts open their own log screen; every other type uses
				// AlertLogActivity.
				if(alertItem.name.equalsIgnoreCase("job_timer_cleared")) {
					log = new Intent(context,AlertLogJTCActivity.class);
				} else {
					log = new Intent(context,AlertLogActivity.class);
				}
				
				// The count map travels as a Serializable HashMap. Request code 5555 must match
				// the case in onActivityResult, which reloads the counts when the log screen
				// returns.
				log.putExtra(KEY_HASH_MAP,unseenCountByType);
				log.putExtra(KEY_SELECTED_ALERT_ON_ALERT_SCREEN,alertItem.name);
				// request code of the alert log screen
				startActivityForResult(log, 5555);
			}
		});
	}

	/**
	 * Returns each machine whose list in machineAlerts is non-null and non-empty. The order
	 * follows HashMap iteration, so when several machines qualify their order is not defined;
	 * callers only take index 0 when the size is exactly one.
	 */
	public final ArrayList<MachineInfo> getMachinesWithUnseenAlerts() {
		Logger.logInfoWithFile(TAG, "in getMachineListHavingUnseenAlert");
		ArrayList<MachineInfo> machineList = new ArrayList<>();
		for (MachineInfo machine : this.machineAlerts.keySet()) {
			ArrayList<AlertBase> alertList = this.machineAlerts.get(machine);
			if (alertList != null && alertList.size() > 0) {
				Logger.logInfoWithFile(TAG, "in getMachineListHavingUnseenAlert. machine: "+machine.getMachineName()+"..... alertMachineList: "+alertList);
				machineList.add(machine);
				Logger.logInfoWithFile(TAG, "in getMachineListHavingUnseenAlert. added machine: "+machine.getMachineName());
			} else {
				Logger.logInfoWithFile(TAG, "in getMachineListHavingUnseenAlert. machine: "+machine.getMachineName()+"..... alertMachineList null ");
			}
		}
		return machineList;
	}

	@Override
	public void onBackPressed() {
		Logger.logInfoWithFile(TAG, "in onBackPressed");
		// Back first opens the drawer when it is closed and another machine still has unseen
		// alerts, so the user sees those machines. A second back, with the drawer open, leaves
		// normally.
		if (!drawerLayout.isDrawerOpen(drawerContainer) && hasOtherMachineAlerts()) {
			openDrawer();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views and the drawer toggle are set up first because the loading and selection steps
		// below use drawerLayout, headerText and the drawer list. The machine list and its unseen
		// alerts must be loaded before readIntentExtras, which reads machineAlerts to choose a
		// machine. When machines is null, the drawer gets no adapter and machineAlerts stays
		// empty.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_layout);

		Logger.logInfo(TAG, "in onCreate");

		this.context = this;

		this.initViews();
		initActionBarDrawer();

		machines = TractorDao.getInstance(context).getAllTractors();
		if(machines != null) {
			this.machineAlerts.putAll(AlertStore.getInstance(context).getUnseenAlertsForMachines(machines));
			// Stores each machine's unseen count on the MachineInfo itself, which is what
			// MachineDrawerAdapter displays.
			updateUnseenCounts(machines);
			initDrawerAdapter(machines);
		} else {
			Logger.logWarning(TAG, "tractor list empty");
		}
		
		readIntentExtras();
		
		if(!isFromNotification){		
			Logger.logInfoWithFile(TAG, "in onCreate. flagIsFromNotification is false. so calling checkShowDrawer()");
			selectDefaultMachine();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Runs when the existing activity receives a new intent and repeats the notification
		// handling of readIntentExtras without starting SmsReadTask. With exactly one machine
		// having unseen alerts, its reports are reloaded through alertRepository into
		// machineAlerts and its count, the drawer is rebuilt and the alert list reloads. Without
		// the notification flag, the default machine is selected.
		super.onNewIntent(intent);
		Logger.logInfoWithFile(TAG, "in onNewIntent");
		boolean isFromNoti = false;
		try {
			// The extras examined here are the ones from the new intent parameter.
			Bundle bundle = intent.getExtras();
			Logger.logInfoWithFile(TAG, "bundle: "+bundle);

			if (bundle != null) {
				isFromNoti = bundle.getBoolean(KEY_IS_STARTED_FROM_NOTIFICATION);

				selectedMachine = SettingsCache.selectedTractor;
				if(selectedMachine == null){
					Logger.logError(TAG, "in onCreate. mSelectedMachine null in getIntent()");
				} else {
					Logger.logInfoWithFile(TAG, "isFromNoti: "+isFromNoti);
					if(isFromNoti){
						ArrayList<MachineInfo> machineListHavingUnseenAlert = getMachinesWithUnseenAlerts();
						Logger.logInfoWithFile(TAG, "machineListHavingUnseenAlert.size: "+machineListHavingUnseenAlert.size());
						if(machineListHavingUnseenAlert.size() == 0){
							Logger.logError(TAG, "this shouldn't have happened");
							selectDefaultMachine();
						} else if(machineListHavingUnseenAlert.size() == 1) {
							MachineInfo machineHavingUnseenAlert = machineListHavingUnseenAlert.get(0);
							Logger.logInfoWithFile(TAG, "mSelectedMachine.name: "+machineHavingUnseenAlert.getMachineName());
							SettingsCache.previousTractor = machineHavingUnseenAlert;
							closeDrawer();
							headerText.setText(machineHavingUnseenAlert.getMachineName());

							// The reload uses the machine found with unseen alerts, so the header
							// and the counts come from the same machine.
							selectedMachine = machineHavingUnseenAlert;
							// Calls getAllReports directly on alertRepository, so an earlier
							// selection must have assigned it.
							ArrayList<AlertBase> unseenAlertList = alertRepository.getAllReports(selectedMachine);
							if (unseenAlertList != null) {
								this.machineAlerts.put(selectedMachine, unseenAlertList);
								selectedMachine.setAlertCount(unseenAlertList.size());
							} else {
								Logger.logWarning(TAG,
												  "in onActivityResult, case REQUEST_CODE_SHOW_LOG. unseenAlertList for selected machine null"
								);
							}

							if (selectedMachine instanceof Machine) {
								// Counts are copied onto the MachineInfo objects before the drawer
								// adapter is rebuilt, so the drawer shows the refreshed numbers.
								updateUnseenCounts(machines);
								initDrawerAdapter(machines);
							}

							new AlertLoadTask(machineHavingUnseenAlert, RequestType.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE).execute();
							updateUsageString(machineHavingUnseenAlert);
							headerText.setText(alertLabel + " " + selectedMachine.getMachineName());
						} else {
							openDrawer();
						}
					} else {
						Logger.logInfoWithFile(TAG, "in onCreate. isFromNoti false");
					}
				}
			} else {
				Logger.logInfoWithFile(TAG, "in onCreate. bundle null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			selectDefaultMachine();
		}

		if(!isFromNoti){
			Logger.logInfoWithFile(TAG, "in onNewIntent. isFromNoti is false. so calling checkShowDrawer()");
			selectDefaultMachine();
		}
	}

	public final void initActionBarDrawer() {
		// Wires the drawer toggle into drawerLayout, using app_name as both the open and close
		// accessibility description. Both callbacks invalidate the options menu so it is rebuilt
		// for the new drawer state.
		Logger.logInfoWithFile(TAG, "in initActionBarDrawer()");
		this.mDrawerToggle = new ActionBarDrawerToggle(AlertActivity.this, drawerLayout,
				R.string.app_name,
				R.string.app_name
		) {

			@Override
			public void onDrawerOpened(View drawerView) {
				// Called when a drawer has settled in a completely open
				// state.
				Logger.logInfo(TAG, "in onDrawerOpened(). mSelectedMachine: "+selectedMachine);

				super.onDrawerOpened(drawerView);
				// creates call to
				// onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Called when a drawer has settled in a completely closed
				// state.

				Logger.logInfo(TAG, "in onDrawerClosed(). mSelectedMachine: "+selectedMachine);

				super.onDrawerClosed(drawerView);
				// creates call to
				// onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}
		};

		drawerLayout.addDrawerListener(mDrawerToggle);

		// Checks the framework action bar; enableDrawerIcon does the same through the support
		// action bar.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		} else {
			Logger.logError(TAG, "in inItActionBarDrawer. getActionBar() null");
		}
		
		
	}

	public final void initViews() {
		// Must run before initActionBarDrawer and before any selection method, since it assigns
		// every view field they use.
		this.context = AlertActivity.this;
		new Handler();
		this.alertLabel = this.context.getString(R.string.alert_label);
		setTitle(getResources().getString(R.string.alert_status));

		this.headerText = (TextView) findViewById(R.id.tv_alert_header);
		this.drawerListView = (ListView) findViewById(R.id.mDrawerListViewAlertTractor); // find view using its id
		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_parent_layout_alert);
		this.drawerContainer = (RelativeLayout) findViewById(R.id.drawer_ll_alert);

		// Drawer rows map by position to the machines list, which is the same list handed to
		// MachineDrawerAdapter.
		this.drawerListView.setOnItemClickListener(new MachineClickListener()); // once view is clicked or selected
		this.alertListView = (ListView) findViewById(R.id.list_view_need_Aten);

		setTitle(getResources().getString(R.string.alert_status));
	}

	public void initDrawerAdapter(ArrayList<MachineInfo> tractors) {
		// Builds a new adapter over the given list on each call. The counts it shows come from
		// each MachineInfo's alert count, so updateUnseenCounts must run first for them to be
		// current.
		Logger.logInfo(TAG, "in initializeDrawerAdapterTractor");

		if (machineAlerts !=  null) {
			MachineDrawerAdapter hashMapAdapterTractor_Single = new MachineDrawerAdapter(context,tractors);
			drawerListView.setAdapter(hashMapAdapterTractor_Single);
			hashMapAdapterTractor_Single.notifyDataSetChanged();
		} else {
			Logger.logError(TAG, "in initializeDrawerAdapterTractor. mHashMap_Machine_UnseenAlertList is null");
		}
	}

	/**
	 * Handles a tap on a drawer machine. It unlocks a drawer that selectDefaultMachine locked, and
	 * makes the machine current both in SettingsCache and in the stored global selection, typed as
	 * Tractor. It then creates the repositories the load task needs and starts the alert load.
	 * Exceptions are printed.
	 */
	public class MachineClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
								final int position, long id) {
			try {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				// position indexes machines directly, matching the drawer adapter built over that
				// same list.
				selectedMachine = machines.get(position);
				SettingsCache.currentTractor = selectedMachine;
				SettingsCache.previousTractor = selectedMachine;
				alertTypes = new AlertItem();
				machineRepository = TractorDao.getInstance(context);
				alertRepository = AlertStore.getInstance(context);
				
				AppUtils.setGlobalSelectedMachineId(AlertActivity.this.context, selectedMachine.getMachineId());
				AppUtils.setGlobalSelectedMachineType(AlertActivity.this.context, VehicleType.Tractor);
				headerText.setText(alertLabel + " " + selectedMachine.getMachineName());// set header of header area

				closeDrawer();
				new AlertLoadTask(selectedMachine, RequestType.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE).execute();
				updateUsageString(selectedMachine);
				enableDrawerIcon();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// syncState below uses mDrawerToggle, so initActionBarDrawer must already have run in
		// onCreate.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume taps on the home icon to open or close the drawer; other items
		// get the default handling.
		if(mDrawerToggle.onOptionsItemSelected(item)){
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so the receiver is active
		// only while the screen is in front. Failures are printed and ignored.
		super.onPause();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlertAddReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Listens for the same action string that mAlertAddReceiver checks.
			LocalBroadcastManager.getInstance(this).registerReceiver(mAlertAddReceiver,new IntentFilter("jd.alert_added_action"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts to the "jd.alert_added_action" local broadcast. The machine the alert belongs to is
	 * read from SettingsCache.lastTractor. For a Machine, unseen alerts are reloaded for all
	 * machines, counts are copied and the drawer is rebuilt. The alert list reloads only when that
	 * machine equals the selected one, so alerts for other machines update just the drawer counts.
	 */
	public BroadcastReceiver mAlertAddReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(TAG, "in onReceive() in BroadcastReceiver. intent: "+intent);
			if("jd.alert_added_action".equalsIgnoreCase(intent.getAction())) {
				MachineInfo broadcastForMachine = SettingsCache.lastTractor;
				if(broadcastForMachine != null) {
					Logger.logInfo(TAG, "in onReceive() in mAlertAddReceiver BroadcastReceiver. broadcastForMachine: "+broadcastForMachine.getMachineName());
					
					if (broadcastForMachine instanceof Machine) {
						Logger.logInfo(TAG, "in  mAlertAddReceiver. broadcastForMachine is tractor");
						AlertActivity.this.machineAlerts.putAll(AlertStore.getInstance(AlertActivity.this.context).getUnseenAlertsForMachines(machines));
						updateUnseenCounts(machines);
						initDrawerAdapter(machines);
					}
					
					if(selectedMachine != null){
						if(selectedMachine.equals(broadcastForMachine)) {
							Logger.logInfo(TAG, "in  mAlertAddReceiver. broadcastForMachine is same as selected machine");
							new AlertLoadTask(selectedMachine, RequestType.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE).execute();
						}
					} else {
						Logger.logWarning(TAG, "in  mAlertAddReceiver. mSelectedMachine is null");
					}
				} else {
					Logger.logError(TAG, "in onReceive() in mAlertAddReceiver BroadcastReceiver. broadcastForMachine is null");
				}
			} else {
				Logger.logError(TAG, "in onReceive in mAlertAddReceiver BroadcastReceiver. intent action:"+intent.getAction());
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the return from the log screen started with request code 5555. It re-reads the
		// selected machine's reports into machineAlerts and its alert count, rebuilds the drawer
		// and reloads the alert list, so the counts come fresh from the store. Any other request
		// code is only logged.
		super.onActivityResult(requestCode, resultCode, data);

		Logger.logInfoWithFile(TAG, " in onActivityResult. in if");
		switch (requestCode) {
		case 5555:

			Logger.logInfoWithFile(TAG, " in onActivityResult. in if");
			ArrayList<AlertBase> unseenAlertList = alertRepository.getAllReports(selectedMachine);
			if (unseenAlertList != null) {
				this.machineAlerts.put(selectedMachine, unseenAlertList);
				selectedMachine.setAlertCount(unseenAlertList.size());
			} else {
				Logger.logWarning(TAG,
								  "in onActivityResult, case REQUEST_CODE_SHOW_LOG. unseenAlertList for selected machine null"
				);
			}

			if (selectedMachine instanceof Machine) {
				initDrawerAdapter(machines);
			}

			AlertLoadTask alertLoadTask = new AlertLoadTask(selectedMachine, RequestType.GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE);
			alertLoadTask.execute();
			break;
		default:
			Logger.logError(TAG, "in onActivityResult. how can you come here!");
		}
	}

	/**
	 * Decides whether a row is flagged and placed first. Only a Machine selection can flag a row,
	 * and unknown types return false. Some types are flagged when the latest report has status 1.
	 * The GPS antenna, battery presence and SIM types are flagged when it has status 0. Fuel level
	 * change, the moving and idle engine types, job timer and key removed are flagged whenever
	 * they have at least one unseen alert. For example, low_fuel_level with latest status 1 is
	 * flagged even with zero unseen alerts; a null latest report never flags the status-based
	 * types.
	 */
	public final boolean isPriorityAlert(String alertType, AlertBase latestReport, ArrayList<AlertBase> unseenAlerts){
		boolean isPriority = false;
		if(selectedMachine instanceof  Machine) {
			if ("battery_charge_error".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus()  == 1;
				return isPriority;
			}

			if ("engine_oil_pressure_low".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus()  == 1;
				return isPriority;
			}

			if ("air_filter_restrict".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 1;
				return isPriority;
			}

			if ("engine_coolant_temperature_high".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 1;
				return isPriority;
			}
			if ("low_fuel_level".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 1;
				return isPriority;
			}
			if ("gps_antena_tampered".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 0;
				return isPriority;
			}

			if ("service_due".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 1;
				return isPriority;
			}

			if ("fuel_level_change".equalsIgnoreCase(alertType)) {
				isPriority = unseenAlerts != null && unseenAlerts.size() > 0;
				return isPriority;
			}

			if ("vehicle_moving_engine_off".equalsIgnoreCase(alertType)) {
				isPriority = unseenAlerts != null && unseenAlerts.size() > 0;
				return isPriority;
			}

			if ("vehicle_not_moving_engine_on".equalsIgnoreCase(alertType)) {
				isPriority = unseenAlerts != null && unseenAlerts.size() > 0;
				return isPriority;
			}
			if ("vehicle_battery_presence".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 0;
				return isPriority;
			}
			if ("sim_card_tamper".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 0;
				return isPriority;
			}

			if ("sim_cover_tamper".equalsIgnoreCase(alertType)) {
				isPriority = latestReport != null && latestReport.getAlertStatus() == 0;
				return isPriority;
			}

			if ("job_timer_cleared".equalsIgnoreCase(alertType)) {
				isPriority = unseenAlerts != null && unseenAlerts.size() > 0;
				return isPriority;
			}
			
			if ("key_removed".equalsIgnoreCase(alertType)) {
				isPriority = unseenAlerts != null && unseenAlerts.size() > 0;
				return isPriority;
			}
		}

		return isPriority;
	}
	
	/**
	 * True when any machine other than the selected one has a non-empty unseen list in
	 * machineAlerts, compared with equals. Any exception is printed and treated as false.
	 */
	public final boolean hasOtherMachineAlerts(){
		try {
			if (this.machineAlerts != null) {
				for (Map.Entry<MachineInfo,ArrayList<AlertBase>> entry : this.machineAlerts.entrySet()) {
					if (!entry.getKey().equals(selectedMachine)) {
						ArrayList<AlertBase> mAlertList = entry.getValue();
						if (mAlertList != null &&  mAlertList.size() > 0) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Renders alertRows, inflating a new row view on every getView call without reusing
	 * convertView.
	 */
	public class AlertListAdapter extends BaseAdapter {
		public Context context;
		public LayoutInflater mInflater;
		public ArrayList<AlertBatch> alertItems;

		public AlertListAdapter(Context context, ArrayList<AlertBatch> alertItems) {
			this.context = context;
			this.alertItems = alertItems;
			mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public AlertBatch getItem(int position) {
			return alertItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return alertItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.alert_list_row,parent, false);
			ImageView img = (ImageView) convertView.findViewById(R.id.img_alert_list_row);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_alert_list_row_type);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_alert_list_row_unseen_count);

			AlertBatch alertItem = this.alertItems.get(position);
			String key = alertItem.name;

			// For a Machine, the label comes from AlertItem. Flagged rows get the red icon of
			// their type and others the green one; types not named here keep the layout's image
			// until the block further down.
			if (selectedMachine instanceof Machine) {
				tv.setText(AlertItem.getAlertTypeLabel(context, key));
				if(alertItem.flagged) {
					if (key.equalsIgnoreCase("vehicle_battery_presence")) {
						img.setImageResource(R.drawable.vehicle_battery_removed_red);

					} else if (key.equalsIgnoreCase("sim_cover_tamper")) {
						img.setImageResource(R.drawable.nosimred);

					} else if (key.equalsIgnoreCase("sim_card_tamper")) {
						img.setImageResource(R.drawable.nosimred);

					} else if (key.equalsIgnoreCase("battery_charge_error")) {
						img.setImageResource(R.drawable.vehicle_battery_removed_red);

					} else if (key.equalsIgnoreCase("engine_oil_pressure_low")) {
						img.setImageResource(R.drawable.engine_oil_pressure_red);

					} else if (key.equalsIgnoreCase("air_filter_restrict")) {
						img.setImageResource(R.drawable.air_filter_red);

					} else if (key.equalsIgnoreCase("engine_coolant_temperature_high")) {
						img.setImageResource(R.drawable.coolant_temp_red);

					} else if (key.equalsIgnoreCase("low_fuel_level")) {
						img.setImageResource(R.drawable.fuel_level_red);

					} else if (key.equalsIgnoreCase("service_due")) {
						img.setImageResource(R.drawable.service_due_red);

					} else if (key.equalsIgnoreCase("fuel_level_change")) {
						img.setImageResource(R.drawable.fuel_level_r);

					} else if (key.equalsIgnoreCase("gps_antena_tampered")) {
						img.setImageResource(R.drawable.gps_antena_tamp_red);

					}
				} else {
					if (key.equalsIgnoreCase("vehicle_battery_presence")) {
						img.setImageResource(R.drawable.vehicle_battery_removed_green);

					} else if (key.equalsIgnoreCase("sim_cover_tamper")) {
						img.setImageResource(R.drawable.sim_green);

					} else if (key.equalsIgnoreCase("sim_card_tamper")) {
						img.setImageResource(R.drawable.sim_green);

					} else if (key.equalsIgnoreCase("battery_charge_error")) {
						img.setImageResource(R.drawable.batterychargegreen);

					} else if (key.equalsIgnoreCase("engine_oil_pressure_low")) {
						img.setImageResource(R.drawable.engine_oil_pressure_green);

					} else if (key.equalsIgnoreCase("air_filter_restrict")) {
						img.setImageResource(R.drawable.air_filter_green);

					} else if (key.equalsIgnoreCase("engine_coolant_temperature_high")) {
						img.setImageResource(R.drawable.coolant_temp_green);

					} else if (key.equalsIgnoreCase("low_fuel_level")) {
						img.setImageResource(R.drawable.fuel_level_green);

					} else if (key.equalsIgnoreCase("service_due")) {
						img.setImageResource(R.drawable.service_due_green);

					} else if (key.equalsIgnoreCase("fuel_level_change")) {
						img.setImageResource(R.drawable.fuel_level_green);

					} else if (key.equalsIgnoreCase("gps_antena_tampered")) {
						img.setImageResource(R.drawable.gps_antena_tamp_green);

					}
				}
			} 

			// The badge shows the unseen list size, shown as "99+" above 99; for example, 150
			// alerts display "99+". Zero hides the badge, and a null list leaves it as the layout
			// defines it while the count stays 0.
			Integer unSeenCount = 0;
			if(alertItem.alerts != null) {
				unSeenCount = alertItem.alerts.size();
				if(unSeenCount > 0) {
					tvCount.setVisibility(View.VISIBLE);
					if(unSeenCount > 99){
						tvCount.setText("99+");
					}else {
						tvCount.setText(String.valueOf(unSeenCount));
					}
				} else  {
					tvCount.setVisibility(View.INVISIBLE);
				}
			}

			// These event-like types take their icon from the unseen count instead of the flag,
			// overriding the earlier choice. For fuel_level_change this replaces the icon set
			// above.
			if (selectedMachine instanceof Machine) {    //for tractors
				if (key.equalsIgnoreCase("vehicle_moving_engine_off")) {
					if (unSeenCount > 0) {
						img.setImageResource(R.drawable.vehicle_moving_engine_off_red);
					} else {
						img.setImageResource(R.drawable.vehicle_moving_engine_off_green);
					}
				} else if (key.equalsIgnoreCase("job_timer_cleared")) {
					if (unSeenCount > 0) {
						img.setImageResource(R.drawable.job_timer_red);
					} else {
						img.setImageResource(R.drawable.job_timer_green);
					}
				} else if (key.equalsIgnoreCase("key_removed")) {
					if (unSeenCount > 0) {
						img.setImageResource(R.drawable.key_r_r);
					} else {
						img.setImageResource(R.drawable.key_r_g);
					}

				} else if (key.equalsIgnoreCase("fuel_level_change")) {
					if (unSeenCount > 0) {
						img.setImageResource(R.drawable.fuel_level_r);
					} else {
						img.setImageResource(R.drawable.fuel_level_g);
					}

				} else if (key.equalsIgnoreCase("vehicle_not_moving_engine_on")) {
					if (unSeenCount > 0) {
						img.setImageResource(R.drawable.vehicle_not_moving_engine_on_red);
					} else {
						img.setImageResource(R.drawable.vehicle_not_moving_engine_on_green);
					}
				}

			}

			return convertView;
		}
	}

	/**
	 * Concatenates the selected machine's country code with the given machine's tele device number
	 * and appends the result through AppUtils under the given tag. A NullPointerException from a
	 * null machine or field is caught and printed.
	 */
	public final void updateUsageString(MachineInfo machine){
		try {
			final String full_usage = selectedMachine.getCountryCode()+machine.getTeleDeviceNo();
			AppUtils.appendUsageString(context,full_usage,"AcreageReportDBUtilsMachine");
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * Copies each machine's unseen list size from machineAlerts onto its MachineInfo; machines
	 * with no entry get 0. A null argument throws inside the try and is only logged.
	 */
	public final void updateUnseenCounts(ArrayList<MachineInfo> machines) {
		Logger.logInfo(TAG, "in setUnseenAlertCount_InMachineClass_ForAllMachines");
		try {
			for (MachineInfo machine :
				 machines) {
				final ArrayList<AlertBase> unseenAlerts = this.machineAlerts.get(machine);
				if (unseenAlerts != null) {
					machine.setAlertCount(unseenAlerts.size());
				} else {
					machine.setAlertCount(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "in setUnseenAlertCount_InMachineClass_ForAllMachines. Exception: "+e.getMessage());
		}

	}

	/**
	 * Shows the home icon on the support action bar so the drawer toggle can be tapped; called
	 * once a machine is chosen.
	 */
	public final void enableDrawerIcon() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		} else {
			Logger.logError(TAG,"in enableActionBarIconForDrawerClose. getSupportActionBar() is null");
		}
	}
	
	/**
	 * Orders the flagged rows. Rows with equal unseen counts compare as equal. Rows with different
	 * counts are ordered by their primary alerts' date and time through DateUtils, with o2's
	 * values passed first.
	 */
	public class AlertCountComparator implements Comparator<AlertBatch>{
		@Override
		public int compare(AlertBatch o1, AlertBatch o2) {
			ArrayList<AlertBase> alerts1 = o1.alerts;
			ArrayList<AlertBase> alerts2 = o2.alerts;
			
			Integer count1 = new Integer(0);
			Integer count2 = new Integer(0);
			
			if(alerts1 != null){
				count1 = alerts1.size();
			}
			if(alerts2 != null){
				count2= alerts2.size();
			}
			
			AlertBase alert1 = o1.primaryAlert;
			AlertBase alert2 = o2.primaryAlert;
			
			// With matching counts, count2.compareTo(count1) is 0, so those rows keep their
			// relative order, as Collections.sort is stable.
			if(count1.equals(count2)){
				return count2.compareTo(count1);
			} else {
				return DateUtils.compareDateTimes(alert2.getAlertDateText(),alert2.getAlertTimeText(),alert1.getAlertDateText(),alert1.getAlertTimeText());
			}
		}
	}
	
	/**
	 * Orders the non-flagged rows the same way as AlertCountComparator, but also handles missing
	 * primary alerts. Two missing alerts compare equal, and a row without one sorts after a row
	 * that has one.
	 */
	public class AlertTypeComparator implements Comparator<AlertBatch>{
		@Override
		public int compare(AlertBatch o1, AlertBatch o2) {
			ArrayList<AlertBase> alerts1 = o1.alerts;
			ArrayList<AlertBase> alerts2 = o2.alerts;
			
			Integer count1 = new Integer(0);
			Integer count2 = new Integer(0);
			
			if(alerts1 != null){
				count1 = alerts1.size();
			}
			if(alerts2 != null){
				count2= alerts2.size();
			}
			
			AlertBase alert1 = o1.primaryAlert;
			AlertBase alert2 = o2.primaryAlert;
			
			if(count1.equals(count2)){
				return count2.compareTo(count1);
			} else {
				if(alert1 != null && alert2 != null){
					return DateUtils.compareDateTimes(alert2.getAlertDateText(),alert2.getAlertTimeText(),alert1.getAlertDateText(),alert1.getAlertTimeText());
				} else if(alert1 == null && alert2 == null){
					return 0;
				} else {
					// For example, alert1 null and alert2 present returns 1, which places o1 after
					// o2.
					return alert1 == null ? 1 : -1;
				}
			}
		}
		
	}
	
	/**
	 * Static drawer adapter with one row per machine, showing its name and stored unseen count; it
	 * reuses row views through DrawerViewHolder.
	 */
	public static class MachineDrawerAdapter extends BaseAdapter {
		public Context context;
		public ArrayList<MachineInfo> machineList;
		public LayoutInflater inflater;//Layout Inflater

		public MachineDrawerAdapter(Context context,ArrayList<MachineInfo> machineList) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
			this.machineList = machineList;
		}

		@Override
		public MachineInfo getItem(int position) {
			return machineList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return machineList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrawerViewHolder holder;
			// A row is inflated only when no recycled view is offered. The holder caches both text
			// views in the view's tag, so reused rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.drawer_item_alert_layout, parent, false);
				holder = new DrawerViewHolder();

				holder.machineNameView = (TextView) convertView.findViewById(R.id.tv_drawer_layout_machine_name);
				holder.alertCountView = (TextView) convertView.findViewById(R.id.tv_drawer_layout_alert_count);

				convertView.setTag(holder);
			} else {
				holder = (DrawerViewHolder) convertView.getTag();
			}
			
			MachineInfo machineInfo = this.machineList.get(position);

			holder.machineNameView.setText(machineInfo.getMachineName());

			Logger.logInfoWithFile(TAG, "in getView of AlertDrawerHashMapAdapter. machineName: "+machineInfo.getMachineName()+"  AlertCount(): "+machineInfo.getAlertCount());

			// For example, 7 shows "7" and 120 shows "99+". Zero clears the text and hides the
			// badge, so a recycled row shows no old number.
			Integer unseenAlertCount = machineInfo.getAlertCount();

			if(unseenAlertCount > 0) {
				holder.alertCountView.setVisibility(View.VISIBLE);
				if (unseenAlertCount > 99) {
					holder.alertCountView.setText("99+");
				} else {
					holder.alertCountView.setText(String.valueOf(unseenAlertCount));
				}
			} else  {
				holder.alertCountView.setText("");
				holder.alertCountView.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		public class DrawerViewHolder {
			public TextView machineNameView;
			public TextView alertCountView;
		}
	}

	/**
	 * Loads alert data for one machine off the main thread in two chained steps. The first step
	 * stores the unseen alerts keyed by alert type in unseenAlerts, and its onPostExecute starts
	 * the second step. The second step stores the latest alert per type in alertsByType, and its
	 * onPostExecute calls populateAlertList on the main thread. The execute parameters are unused;
	 * requestType from the constructor decides the work.
	 */
	public class AlertLoadTask extends AsyncTask<RequestType, Void,Object>{
		public RequestType requestType;
		public MachineInfo machine;

		public AlertLoadTask(MachineInfo machine, RequestType requestType){
			this.requestType = requestType;
			this.machine = machine;
		}

		@Override
		public Object doInBackground(RequestType... params) {
			Object result = null;
			try {
				switch (this.requestType){
					case GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE:
						// The field is assigned on the background thread. An exception from the
						// store leaves result null and this field unchanged.
						unseenAlerts = alertRepository.getReportsGroupedByDate(this.machine);
						result = unseenAlerts;
						break;
					case GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_MACHINE:
						alertsByType = alertRepository.getLatestReportByDate(this.machine);
						result = alertsByType;
						break;
				}
			} catch (Exception e) {
				Logger.logInfo(TAG, "doInBackground in doInBackground in AsyncGetData: " + e.getMessage());
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public void onPostExecute(Object o) {
			super.onPostExecute(o);
			switch (this.requestType){
				case GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE:
					// Tests the shared field rather than o; a null there stops the chain before
					// the list is built.
					if(unseenAlerts != null){
						AlertLoadTask alertLoadTask = new AlertLoadTask(this.machine, RequestType.GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_MACHINE);
						alertLoadTask.execute();
					}else {
						Logger.logError(TAG, "in onPostExecute. mHashMap_AlertType_UnseenAlertList empty");
					}
					break;
				case GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_MACHINE:
					if(alertsByType != null){
						// Both maps are set by this point, which populateAlertList needs.
						populateAlertList();
					}else {
						Logger.logError(TAG, "in onPostExecute. mHashMap_AlertType_LatestAlert empty");
					}
					break;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * The two steps of AlertLoadTask, which run in the order declared.
	 */
	public enum RequestType {
		GET_UNSEEN_ALERT_OF_ALL_TYPE_FOR_MACHINE,
		GET_LATEST_ALERT_OF_ALL_TYPE_FOR_SELECTED_MACHINE
	}
}
