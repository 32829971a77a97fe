/*
 * Lets the user pick a tractor from a side drawer, shows its stored engine, fuel and timer values
 * on two gauges and several text fields, and asks the tractor for fresh values by SMS. Update
 * sends a checksummed query, disables the button and shows a progress bar. The sent report starts
 * AsyncGetMonitorUpdate, which polls static flags in SettingsCache once a second until a reply
 * marks the cache active, isDirty is set, or a two-minute timeout clears isWaitingForUpdate. It
 * then reloads the machine from the database and redraws it, or shows why no values arrived. The
 * selection is shared with other screens through SettingsCache.currentTractor and the global
 * machine id kept by AppUtils.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import activity.TimeoutDialog;
import com.wellatec.jdtelelinkmobile.activity.AlertActivity.MachineDrawerAdapter;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorQuery;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.helper.GaugeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the values of the selected tractor and asks the tractor for new values by SMS (Q10).
 **/

public class MonitorActivity extends TimeoutDialog implements TimeoutDialog.Callback {
	
	public static String TAG = MonitorActivity.class.getSimpleName();
	/**
	 * Set to this in onCreate before initViews runs. Several methods cast it to Activity, so it
	 * must stay the activity itself.
	 */
	public Context context;
	
	public DrawerLayout drawerLayout;
	public ListView drawerListView;
	public RelativeLayout drawerRelativeLayout;
	
	/**
	 * The machine on screen. The drawer click, checkShowDrawer and the background reload in
	 * doInBackground all replace it. Methods such as handleUpdateButtonClick and
	 * showParamValuesOfSelectedTractor use it without a null check.
	 */
	public MachineInfo selectedMachine;
	/**
	 * Set only in the tractor paths of checkShowDrawer and in the drawer click. doInBackground
	 * uses it to reread all tractors after a reply.
	 */
	public TractorQuery machineHelper;
	public Resources resources;
	public ActionBarDrawerToggle actionBarDrawerToggle;
		
	public TextView lastUpdatedTimeView;
	public ProgressDialog progressDialog;
	/**
	 * A float total, so the fractional steps of 100/120 add up across poll passes.
	 * showProgressDialog and cancelProgressDialog reset it to zero.
	 */
	public float progressValue;
	
	
	public GaugeView fuelGaugeView;
	public GaugeView ectGaugeView;
		
    /**
     * Read once in onCreate. It backs the drawer adapter.
     */
    public	ArrayList<MachineInfo> tractorList;
    /**
     * Points at tractorList until doInBackground replaces it with a fresh database read. The
     * drawer click sets it back to tractorList before indexing by position.
     */
    public	ArrayList<MachineInfo> tractors;
    public TextView messageView;
    /**
     * Recreated on each initViews call. AsyncGetMonitorUpdate posts its two-minute timeout on this
     * handler, and that timeout clears every callback and message queued on it.
     */
    public Handler handler;
    public TextView headerView;
    public Button updateButton;
    public TextView ensDataView;
    public TextView enhDataView;
    public TextView shrDataView;
    public TextView jbtDataView;
    public TextView caDataView;
    public int blackColor;	
	public TextView vehicleSpeedView;
	/**
	 * Holds the "last updated" prefix. showParamValuesOfSelectedTractor adds a trailing space to
	 * it before use.
	 */
	public String lastUpdatedLabel;
	
	/**
	 * Registered on LocalBroadcastManager only between onStart and onStop, so updates sent while
	 * the screen is stopped are not seen.
	 */
	public BroadcastReceiver monitorUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if("jd.monitor_update_action".equalsIgnoreCase(intent.getAction())) {
				// updatedMachine is used without a null check, so the sender must set
				// SettingsCache.deleteTractor before broadcasting.
				MachineInfo updatedMachine = SettingsCache.deleteTractor;
				Logger.logInfoWithFile(TAG, "in onReceive() in mMonitorUpdateReceiver. intent: "+intent+"....updated machine:"+updatedMachine.getMachineName());
				if(selectedMachine!=null) {
					// Relies on MachineInfo.equals. The screen is redrawn only when the updated
					// machine matches the one shown.
					if(updatedMachine.equals(selectedMachine)) {	// for checking same machine was updated
						showParamValuesOfSelectedTractor();
					}
				}
				
			} else {
				Logger.logWarning(TAG, "in onReceive in mMonitorUpdateReceiver. intent action:"+intent.getAction());
			}
		}
	};
	
	/**
	 * Set true by a delivery report and false by a sent report. When no reply comes, onPostExecute
	 * uses it to choose between the "delivered but no reply" and "switched off or out of coverage"
	 * messages.
	 */
	public boolean showingOldValue = false;
	
/**
 * Binds every view of monitor_layout_tractor. It must run again after each setContentView, because
 * a new layout leaves the old references pointing at detached views. It also resets both gauges to
 * zero and builds a new progress dialog.
 */
public final void initViews() {
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerListView = (ListView) findViewById(R.id.mDrawerListViewMonitorTractor);
		drawerRelativeLayout=(RelativeLayout)findViewById(R.id.mDrawerRLMonitor);
		drawerListView.setOnItemClickListener(new DrawerItemClickListenerTractor());
		
		lastUpdatedTimeView = (TextView) findViewById(R.id.mTvLastUpdatedTime);
		
		handler = new Handler();
		fuelGaugeView = (GaugeView) findViewById(R.id.gauge_view_fuel);
		fuelGaugeView.setTargetValue(0);
				
		ectGaugeView = (GaugeView)findViewById(R.id.gauge_view_ect);
		ectGaugeView.setTargetValue(0);
		messageView = (TextView) findViewById(R.id.mTvMessage);
		headerView=(TextView)findViewById(R.id.mMonitorHeader);
		updateButton = (Button) findViewById(R.id.update_button);
		
		ensDataView=(TextView) findViewById(R.id.txt_ens_data);
		enhDataView=(TextView) findViewById(R.id.txt_enh_data);
		shrDataView=(TextView) findViewById(R.id.txt_shr_data);
		jbtDataView=(TextView) findViewById(R.id.txt_jbt_data);
		caDataView=(TextView)findViewById(R.id.txt_ca_data);
		
		vehicleSpeedView=(TextView)findViewById(R.id.text_view_vehicle_speed);
		
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleUpdateButtonClick();
			}
		});
		
        // Needs context to be set already. This is why onCreate assigns it before calling
        // initViews.
        blackColor=ContextCompat.getColor(context,R.color.black);
                 
        progressDialog = new ProgressDialog(new ContextThemeWrapper(context,R.style.Theme_AppCompat_Dialog));
        

	}
	
	/**
	 * Sets the adapter on whichever drawerListView initViews bound last, so it must follow
	 * initViews. A null list is only logged, and any exception is printed and swallowed.
	 */
	public final void initializeDrawerAdapterTractor() {
		
		try {
			
			if(tractorList!=null) {
				MachineDrawerAdapter tractorDrawerAdapter = new MachineDrawerAdapter(context, tractorList);
				drawerListView.setAdapter(tractorDrawerAdapter);
			} else {
				Logger.logWarning(TAG, "in initializeDrawerAdapterTractor. mTractorList shouldn't have been null");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void handleUpdateButtonClick() {
		// Clears the message left by an earlier attempt before the new one starts.
		messageView.setText("");
		Logger.logInfoWithFile(TAG, "in showErrorMsg called updateBtnClicked");
		if(selectedMachine.getDate()!=null) {
			// The SMS goes out only when this returns false. It also returns true on any
			// exception, so an unreadable timestamp blocks the send and shows the toast instead. A
			// machine with no date skips this check and always sends.
			if(!isLastUpdatedTimeGreaterThanSixMinutes()) {
				sendSmsToTractor();
			} else {
				Toast.makeText(context, lastUpdateLessTimeMsg, Toast.LENGTH_SHORT).show();
				Logger.logInfoWithFile(TAG, "Update btn click, but Last Updated time less than 6 min");
			}
		} else {
			sendSmsToTractor();
		}
		
	}
	public String lastUpdateLessTimeMsg;
	
	/**
	 * The result is what DateUtils.isTimeLessThan returns for the machine's unix time and a limit
	 * of 360. A true result makes the caller show lastUpdateLessTimeMsg instead of sending.
	 */
	public final boolean isLastUpdatedTimeGreaterThanSixMinutes() {
		boolean isTimeLess=true;
		try {
			 isTimeLess = DateUtils.isTimeLessThan(selectedMachine.getUnixTime(),360);
			
			Logger.logInfoWithFile(TAG, "in isLastUpdatedTimeGreaterThanSixMnute. using isTimeLessThan(). isTimeLess: "+isTimeLess);
			return isTimeLess;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Order matters here. setActive(false) first clears any earlier reply, so the polling loop
	 * waits for a new one. The query is the text "Q10=" with its checksum appended and a ';' at
	 * the end. startTimeout gets this activity as callback, so onDone can report a failed send.
	 * The number dialled is the country code followed by the tele device number.
	 */
	public final void sendSmsToTractor() {
		SettingsCache.getInstance().setActive(false);
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVER"), 0);
		String question = "Q10=";
		int checksum = SmsHelper.computeChecksum(question);
		question = question + checksum + ";";
		startTimeout(this);
		startUpdateWait();
		SmsHelper.sendQ10Query(context, selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo(), null, question, sentPI, deliveredPI);
	}
	
	 /**
	  * Registered in onResume and removed in onPause. Only RESULT_OK starts the wait for a reply.
	  * Result codes not listed here do nothing, so the button stays disabled until the two-minute
	  * handler from startUpdateWait enables it again.
	  */
	 public BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			
			
			
			switch (getResultCode()) {
			
			case Activity.RESULT_OK:
				// cancelled and timer come from TimeoutDialog. This stops the send timeout that
				// sendSmsToTractor started.
				cancelled=true;
				
				if(timer!=null) {
					timer.cancel();
				}
				messageView.setText("");
				showingOldValue = false;
				// Constants.ENABLE_FLAG gates only the step text shown in the progress dialog.
				if(Constants.ENABLE_FLAG) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(MonitorActivity.this.context.getString(R.string.monitor_update) + " - "+ MonitorActivity.this.context.getString(R.string.sms_step1_complete));
					
					
				}
				}
				new AsyncGetMonitorUpdate().execute();
				Logger.logInfoWithFile(TAG, "in mSmsSentReceiver called RESULT OK");
				break;
			// Each failure branch undoes what startUpdateWait did: it closes the dialog, enables
			// the button and sets the shared flag back. Only the message differs between branches.
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NULL_PDU:
				messageView.setText(MonitorActivity.this.context.getString(R.string.data_not_sent_label));
				Logger.logInfoWithFile(TAG, "in mSmsSentReceiver called handleSMSNotSent");
				cancelProgressDialog();
				updateButton.setEnabled(true);//Update btn made enabled false in startUpdateWait()
				SettingsCache.monitorUpdateButtonEnabled = true;
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				messageView.setText(MonitorActivity.this.context.getString(R.string.no_service_label));
				Logger.logInfoWithFile(TAG, "in mSmsSentReceiver called handleSMSNotSent");
				cancelProgressDialog();
				updateButton.setEnabled(true);
				SettingsCache.monitorUpdateButtonEnabled = true;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				messageView.setText(MonitorActivity.this.context.getString(R.string.airplane_mode_label));
				Logger.logInfoWithFile(TAG, "in mSmsSentReceiver called handleSMSNotSent");
				cancelProgressDialog();
				updateButton.setEnabled(true);
				SettingsCache.monitorUpdateButtonEnabled = true;
				break;
				
			}
		}
	};


	 /**
	  * Does not start or end the wait. It only records that the SMS reached the device and updates
	  * the dialog to step 2.
	  */
	 public BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(MonitorActivity.this.context, MonitorActivity.this.context.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
				Logger.logInfoWithFile(TAG, "SMS delivered for machine trace");
				showingOldValue = true;
				if(Constants.ENABLE_FLAG) {
				if(progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.setMessage(MonitorActivity.this.context.getString(R.string.monitor_update) + " - "+ MonitorActivity.this.context.getString(R.string.sms_step2_complete));
				}
				}
				break;
			case Activity.RESULT_CANCELED:
				Logger.logInfoWithFile(TAG, "SMS not delivered");
				break;
			default:
				Logger.logInfoWithFile(TAG, "something went wrong");
				break;
			}
		}
	};

	/**
	 * Does nothing while the activity is finishing or the dialog is already showing, so repeated
	 * calls cannot stack dialogs. Null number and percent formats leave only the bar, and
	 * cancelable false keeps the user from closing it during the wait.
	 */
	public final void showProgressDialog() {
		
		Logger.logInfoWithFile(TAG, "in showProgressDialog");
		try {
			
			if(!((Activity) context).isFinishing()) {
				if(progressDialog!=null && !progressDialog.isShowing()) {
					progressDialog.setProgress(0);
					progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
					progressDialog.setCancelable(false);
					progressValue = 0;
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgressNumberFormat(null);
					progressDialog.setProgressPercentFormat(null);
					progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
					progressDialog.show();
					
					Logger.logInfoWithFile(TAG, "in showProgressDialog. mProgressDialog shown");
					progressDialog.setProgress(0);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether the coolant temperature is present decides between showing real values and showing
	 * dashes.
	 */
	public void showParamValuesOfSelectedTractor() {
		Logger.logInfo(TAG, "in showParamValuesOfSelectedTractor");
		
		if(selectedMachine.getEngineCoolantTemp()!=null) {
			Logger.logInfo(TAG, "in showParamValuesOfSelectedTractor. in if vehicle speed "+selectedMachine.getVehicleSpeed());
			
			// For a coolant text of "90", the gauge gets (90-50)*1.48 = 59.2. Integer.parseInt
			// throws NumberFormatException on non-numeric text, and this method does not catch it.
			float speed=(float)((Integer.parseInt(selectedMachine.getEngineCoolantTemp())-50)*1.48);
			ectGaugeView.setTargetValue(speed);
			
			// The fuel gauge takes the integer parsed from getFuelLevel() (fuel_level). A non-numeric
			// text throws the same way.
			float fuelValue=Integer.parseInt(selectedMachine.getFuelLevel());
			fuelGaugeView.setTargetValue(fuelValue);
			
			ensDataView.setText(selectedMachine.getEngineRpmValue());
			enhDataView.setText(selectedMachine.getEngineHours());
			shrDataView.setText(selectedMachine.getServiceTimer());
			jbtDataView.setText(selectedMachine.getJobTimer());
			caDataView.setText(selectedMachine.getCumulativeAcres());
			vehicleSpeedView.setText(selectedMachine.getVehicleSpeed());
			Logger.logInfoWithFile(TAG, "in showParamValuesOfSelectedTractor. in else of (FLAG_SHOWING_OLD_VALUE == true)");
			ensDataView.setTextColor(blackColor);
			enhDataView.setTextColor(blackColor);
			shrDataView.setTextColor(blackColor);
			jbtDataView.setTextColor(blackColor);
			caDataView.setTextColor(blackColor);
			vehicleSpeedView.setTextColor(blackColor);
			
			} else {
			Logger.logInfo(TAG, "in showParamValuesOfSelectedTractor. in else");

			// With no coolant value, both gauges drop to zero and every text field shows "-".
			ectGaugeView.setTargetValue(0);

			try {

				fuelGaugeView.setTargetValue(0);

			} catch (Exception e) {

				e.printStackTrace();
			}
			ensDataView.setText("-");
			enhDataView.setText("-");
			shrDataView.setText("-");
			jbtDataView.setText("-");
			caDataView.setText("-");
			vehicleSpeedView.setText("-");
			
			
		}
		
		// The date is taken in ddMMyyyy form and shown as dd-MM-yyyy. If parsing fails, the raw
		// date is shown unchanged.
		if(selectedMachine.getDate()!=null) { 
			Logger.logInfo(TAG, "in showParamValuesOfSelectedTractor. in if date");
			// An empty label is rebuilt from the string resource with a trailing space. Otherwise
			// a space is appended to the stored label.
			if(TextUtils.isEmpty(lastUpdatedLabel)) {
				lastUpdatedLabel = getString(R.string.last_updated_label) + " ";
			} else {
				lastUpdatedLabel = lastUpdatedLabel+" ";
			}
			
			String mDayTime = DateUtils.formatTime12Hour(selectedMachine.getTime());
			
			String date=selectedMachine.getDate();


			try {
				// ddMMyyyy -> dd-MM-yyyy
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.getDefault() );
				Date parsedDate= sdf.parse(date);
				SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault() );
				date = sdf1.format(parsedDate);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
				// The shown text is the label, then the date, then two spaces, then the 12-hour
				// time.
				lastUpdatedTimeView.setText(lastUpdatedLabel+ date +"  "+ mDayTime);

		} else {
			lastUpdatedTimeView.setText("");
			Logger.logInfoWithFile(TAG, "in showParamValuesOfSelectedTractor. mSelectedMachine.getDate() null");
		}
	}
	/**
	 * Records a usage entry tagged "M" for the machine's full number through AppUtils. A
	 * NullPointerException, for example from a null selectedMachine, is printed and ignored.
	 */
	public final void sendMachineTrace() {
		try
		{
			AppUtils.appendUsageString(context, selectedMachine.getCountryCode()
					+ selectedMachine.getTeleDeviceNo(), "M");
		}catch (NullPointerException ue)
		{
			ue.printStackTrace();
		}
	}

	/**
	 * Two separate two-minute resets (1000*60*2 = 120*1000 ms). The main-thread handler enables
	 * the button, because views must be touched on that thread. A plain background thread sets the
	 * static flag. This local handler hides the field of the same name.
	 */
	public final void startUpdateWait() {
		showProgressDialog();
		updateButton.setEnabled(false);

		SettingsCache.monitorUpdateButtonEnabled = false;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateButton.setEnabled(true);
				Logger.logInfoWithFile(TAG, "in handlePd. Update btn made enabled true in Handler post delayed");

			}
		}, (1000 * 60 * 2));

		// sets the flag back after two minutes in any case
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep((120 * 1000));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				SettingsCache.monitorUpdateButtonEnabled = true;
				Logger.logInfoWithFile(TAG, "in handlePd. ETController.MONITOR_UPDATE_BTN_ENABLE made true after sleep");
			}
		});
		thread.start();
	}
	
	/**
	 * Runs after a successful send. The loop in doInBackground ends when SettingsCache turns
	 * active (a reply arrived), when isDirty is set, or when the timeout posted in onPreExecute
	 * clears isWaitingForUpdate. onPostExecute then redraws the screen or explains the missing
	 * reply.
	 */
	public class AsyncGetMonitorUpdate extends AsyncTask<Void, Void, Void> {

		public final String tag = AsyncGetMonitorUpdate.class.getSimpleName();

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			Logger.logInfoWithFile(tag, "in onPreExecute in AsyncGetMonitorUpdate");
			// Clears isDirty so that a flag left from an earlier wait cannot end this loop at
			// once.
			SettingsCache.isDirty = false;
			isWaitingForUpdate = true;
			// The timeout clears all callbacks queued on the field handler, then ends the loop and
			// closes the dialog.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(handler!=null) {
						handler.removeCallbacksAndMessages(null);
					}

					isWaitingForUpdate = false;
					cancelProgressDialog();
				}
			}, (1000*60*2));
		}

		@Override
		public Void doInBackground(Void... params) {
			Logger.logInfoWithFile(tag, "in doInBackground in AsyncGetMonitorUpdate");
			
			// Each pass adds 100/120 ≈ 0.833 to the bar, so 120 one-second passes reach about 100.
			// The cast to int truncates: after one pass the bar shows 0, after two passes it shows
			// 1.
			while (!SettingsCache.getInstance().isActive() && !SettingsCache.isDirty && isWaitingForUpdate) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// TO RUN ON MAIN THREAD
						progressValue = progressValue+(100f/(float)(120));
						progressDialog.setProgress((int)progressValue);
					}
				});
			}

			if(SettingsCache.getInstance().isActive()) {
				
				Logger.logInfoWithFile(tag, "in doInBackground in AsyncGetMonitorUpdate. in if after while, means got monitor Q10 msg within time");
				// reload the selected machine from the database
				int machineId = selectedMachine.getMachineId();
				tractors = machineHelper.getAllTractors();
				// selectedMachine is replaced on the background thread. onPostExecute reads it
				// afterwards on the main thread.
				selectedMachine = AppUtils.findMachineById(tractors, machineId);
				
			} else {
				Logger.logInfoWithFile(tag, "in doInBackground in AsyncGetMonitorUpdate. in else after while. Here came means wait timeout");
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The active flag is read again here, so this result matches the branch doInBackground
			// took.
			if (SettingsCache.getInstance().isActive()) {

				Logger.logInfoWithFile(tag, "in onPostExecute in AsyncGetMonitorUpdate. in if");
				
				updateButton.setEnabled(true);
				
				// A null result from findMachineById fails the instanceof test, so nothing is
				// redrawn.
				if(selectedMachine instanceof Machine) {
					showParamValuesOfSelectedTractor();
				}
				messageView.setText("");
				Logger.logInfoWithFile(tag, "in showErrorMsg called if postE"); 
				
			} else {
				Logger.logInfoWithFile(tag, "in onPostExecute in AsyncGetMonitorUpdate. in else");

				if(showingOldValue) {
					messageView.setText(context.getString(R.string.sms_deliver_but_no_reply));
				} else {
					messageView.setText(context.getString(R.string.tractor_switched_of_or_out_of_coverage_msg));
				}
				Logger.logInfoWithFile(tag, "in showErrorMsg called else PostE");
				
				// A set isDirty overrides the message chosen above with the "tractor switched off"
				// text.
				if(SettingsCache.isDirty) {
					
					Logger.logInfoWithFile(tag, "in onPostExecute in AsyncGetMonitorUpdate. in else in if(FLAG_B1_RESPONSE_RECEIVED). showing tractor_switched_off msg as B1 received");
					messageView.setText(context.getString(R.string.tractor_switched_off));
				}
			}
			
			// These resets run on both branches, so the next Update press starts from a clean
			// state.
			isWaitingForUpdate = false;
			
			SettingsCache.monitorUpdateButtonEnabled = true;
			
			cancelProgressDialog();
		}
		
	}

    /**
     * Starts true. onPreExecute sets it true again; the timeout runnable and onPostExecute clear
     * it. A false value ends doInBackground's loop.
     */
    public boolean isWaitingForUpdate = true;
    
    /**
     * Skips the work while the activity is finishing. It resets progress so the next
     * showProgressDialog starts from zero. Exceptions are printed and swallowed.
     */
    public final void cancelProgressDialog() {
		
    	Logger.logInfoWithFile(TAG, "in cancelProgressDialog");
		
		try {
			
			
			if(!((Activity) context).isFinishing()) {
				if(progressDialog!=null && progressDialog.isShowing()) {
					progressValue = 0.0f;
					progressDialog.setProgress(0);
					progressDialog.cancel();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * initActionBarDrawer must come after checkShowDrawer. checkShowDrawer may call setContentView
	 * and initViews again, and the toggle has to attach to the final drawerLayout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Logger.logInfoWithFile(TAG, "in onCreate().");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.monitor_layout_tractor);
		
		context=this;
		resources = getResources();
		
		initViews();
		
		lastUpdatedLabel = getString(R.string.last_updated_label);
		lastUpdateLessTimeMsg = context.getString(R.string.last_update_less_time_monitor_msg);
		tractorList = TractorDao.getInstance(context).getAllTractors();
		initializeDrawerAdapterTractor();
		
		checkShowDrawer();
		initActionBarDrawer();
		confirm(this);
	}

	/**
	 * Both drawer callbacks invalidate the options menu so it is rebuilt for the new drawer state.
	 * onOptionsItemSelected and onPostCreate depend on the toggle built here.
	 */
	public final void initActionBarDrawer() {
		Logger.logInfo(TAG, "in initActionBarDrawer()");
		
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
			
			@Override
			public void onDrawerOpened(View drawerView) {
				Logger.logInfo(TAG, "in initActionBarDrawer(). onDrawerOpened");
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				Logger.logInfo(TAG, "in initActionBarDrawer(). onDrawerClosed mSelectedMachine: "+selectedMachine);
				super.onDrawerClosed(drawerView);
				invalidateOptionsMenu();
			}
		};
		
		drawerLayout.addDrawerListener(actionBarDrawerToggle);
		setTitle(resources.getString(R.string.monitor_label));
	}
	
	/**
	 * The selection comes from one of two places: SettingsCache.currentTractor for the running
	 * session, or else the global id and type saved by AppUtils. When neither gives a tractor, the
	 * drawer is forced open and locked so the user must pick one.
	 */
	public final void checkShowDrawer() {
		Logger.logInfo(TAG, "in checkShowDrawer");
		/*If drawer select has been performed*/
		if(SettingsCache.currentTractor!=null)
		{
			Logger.logInfo(TAG, "in checkShowDrawer. in if");
			selectedMachine=SettingsCache.currentTractor;
			if (selectedMachine instanceof Machine) {
				Logger.logInfo(TAG, "in checkShowDrawer. in if, tractor "+tractorList);
				
	            machineHelper = TractorDao.getInstance(context);
	            tractors = tractorList;
				
				setContentView(R.layout.monitor_layout_tractor);
				initViews();
				initializeDrawerAdapterTractor();
				
				// Swaps the cached object for the instance with the same id in the freshly loaded
				// list.
				selectedMachine = AppUtils.findMachineById(tractorList, selectedMachine.getMachineId());
				showParamValuesOfSelectedTractor();
			}
			headerView.setText(selectedMachine.getMachineName());
			sendMachineTrace();
			enableActionBarIconForDrawerClose();
			
		}
		else
		{
			Logger.logInfo(TAG, "in checkShowDrawer. in else");
			
			int machineId = AppUtils.getGlobalSelectedMachineId(context);
			Constants.VehicleType machineType = AppUtils.getGlobalSelectedMachineType(context);
			MachineInfo machineInfo = null;
			
			// Only the Tractor type looks up a machine. Any other type leaves machineInfo null and
			// falls through to the locked drawer.
			if(machineType==Constants.VehicleType.Tractor) {
				Logger.logInfo(TAG, "in checkShowDrawer. in else, in tractor");

	            machineHelper = TractorDao.getInstance(context);

	            machineInfo = AppUtils.findMachineById(tractorList, machineId);
	            tractors = tractorList;
				
				setContentView(R.layout.monitor_layout_tractor);
				initViews();
				initializeDrawerAdapterTractor();
			}
			
			if(machineInfo==null) {
				Logger.logInfo(TAG, "in checkShowDrawer. in else. if - null==machine. mDrawerLayoutMonitor: "+drawerLayout+"....mDrawerRLMonitor: "+drawerRelativeLayout);
				// no machine selected yet, keep the drawer open
				drawerLayout.openDrawer(drawerRelativeLayout);
				
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			} 
			else {
				Logger.logInfo(TAG, "in checkShowDrawer. in else. else - null==machine");
				// Stores the found machine in the session cache, so later screens use the first
				// branch above.
				SettingsCache.currentTractor = machineInfo;
				selectedMachine = machineInfo;
				headerView.setText(machineInfo.getMachineName());
				sendMachineTrace();
				showParamValuesOfSelectedTractor();
				enableActionBarIconForDrawerClose();
			}
		}
		
	}
	
	/**
	 * Enables home-as-up on both the framework and the support action bar. A missing bar is only
	 * logged.
	 */
	public final void enableActionBarIconForDrawerClose() {
		
		Logger.logInfo(TAG, "in enableActionBarIconForDrawerClose");
		if(getActionBar()!=null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		} else {
			Logger.logError(TAG, "in enableActionBarIconForDrawerClose. getActionBar() is null");
		}
		
		if(getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		} else {
			Logger.logError(TAG, "in enableActionBarIconForDrawerClose. getSupportActionBar() is null");
		}
		
	}
	
	/**
	 * The position indexes tractors, which is set to tractorList just before, the same list the
	 * adapter shows. The choice is saved in the cache and in AppUtils so checkShowDrawer restores
	 * it later. The layout is inflated again, so the views, the toggle and the adapter are all
	 * rebuilt. The drawer is unlocked because checkShowDrawer may have locked it open. Any
	 * exception is printed and swallowed.
	 */
	public class DrawerItemClickListenerTractor implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			try {
				Logger.logInfoWithFile(TAG, "in DrawerItemClickListenerTractor");
				machineHelper = TractorDao.getInstance(context);
				tractors = tractorList;
				
				selectedMachine = tractors.get(position);
				SettingsCache.currentTractor = selectedMachine;
				AppUtils.setGlobalSelectedMachineId(context, selectedMachine.getMachineId());

				AppUtils.setGlobalSelectedMachineType(context, Constants.VehicleType.Tractor);
				setContentView(R.layout.monitor_layout_tractor);
				initViews();

				


				try {
					initActionBarDrawer();
					// The toggle is rebuilt for the new drawerLayout and synced so its icon
					// matches.
					actionBarDrawerToggle.syncState();
				}catch (Exception e)
				{
					e.printStackTrace();
				}

				initializeDrawerAdapterTractor();
				showParamValuesOfSelectedTractor();
				sendMachineTrace();
				headerView.setText(selectedMachine.getMachineName());
				
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				enableActionBarIconForDrawerClose();
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Logger.logInfo(TAG, "in onOptionsItemSelected()");
		// The toggle handles taps on the home icon first, opening or closing the drawer.
		if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "in onPostCreate()");
		
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator once the drawer's restored state is in place.
		actionBarDrawerToggle.syncState();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		LocalBroadcastManager.getInstance(MonitorActivity.this).registerReceiver(monitorUpdateReceiver, new IntentFilter("jd.monitor_update_action"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		LocalBroadcastManager.getInstance(MonitorActivity.this).unregisterReceiver(monitorUpdateReceiver);
	}

	
	@Override
	public void onPause() {
		super.onPause();
		try
		{
			// Unregistering a receiver that was never registered throws. That exception is printed
			// and ignored. Sent and delivered reports that arrive while paused are not received.
			unregisterReceiver(smsSentReceiver);
			unregisterReceiver(smsDeliveredReceiver);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		try
        {
			// Matches the "SMS_SENT" and "SMS_DELIVER" actions of the pending intents built in
			// sendSmsToTractor.
			registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));
			registerReceiver(smsDeliveredReceiver,new IntentFilter("SMS_DELIVER"));

	    }catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	@Override
	public void onBackPressed() {
		
		Logger.logInfoWithFile(TAG, "in onBackPressed");
		super.onBackPressed();
	}

    @Override
    public void onDone() {
        messageView.setText(context.getString(R.string.data_not_sent_label));
        cancelProgressDialog();
        updateButton.setEnabled(true);//Update btn made enabled false in startUpdateWait()
        SettingsCache.monitorUpdateButtonEnabled = true;
    }
}
