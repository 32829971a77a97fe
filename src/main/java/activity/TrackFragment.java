/*
 * Shows machine locations on a Google map and, on request, asks tractors for a fresh position by
 * SMS and waits for the reply. Stored reports come from TractorLocationDao for selectedDate and
 * dayOffset. Pressing the track button sends a location query SMS to one machine or to each fleet
 * machine whose stored report fails the recency check. Four broadcast receivers then react to the
 * SMS sent and delivered results, and the sent result starts an AsyncTask. Each task polls a
 * SettingsCache collection once a second until the reply arrives or a 120000 ms handler timeout
 * stops it, then adds markers and frames the camera. Map readiness and activity creation can
 * happen in either order, so FLAG_MAP_READY_NOT_CALLED_FOR_TRACK_TAB makes sure the first load
 * runs once both have happened.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;
import app.alerts.store.EngineUtiReportStore;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorLocationDao;
import app.alerts.store.TractorQuery;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.TrackActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Show the track path and make the google map view visible on this tab
 */
public class TrackFragment extends TimeoutFragment implements OnMapReadyCallback, TimeoutFragment.Callback {

	private static final String TAG = TrackFragment.class.getSimpleName();

	/**
	 * The machine selected for query
	 */
	public MachineInfo selectedMachine;
	private TextView mTVStartTime;
	private TextView mTVDateTitleBar;
	private TextView mTVHeader;
	private TextView mTVMapView;

	/**
	 * Colours for marker backgrounds. Red is used for fresh query results and for saved reports
	 * that pass the recency check. Yellow is used for stored day views and for older saved
	 * reports.
	 */
	private int mRedColor;
	private int mYellowColor;

	/**
	 * Static, so it holds the Resources of whichever instance last ran initViews.
	 */
	private static Resources mResources;
	
	/**
	 * Store location for specified date coming from DB for marker 
	 */
	public EngineUtiReportStore tractorLocDal;
	/**
	 * Machines of the fleet. It is iterated by isQ10SendRequired, sendQ10ToFleet and
	 * showLatestMachineLocations, and handed to FleetLocationLoader.
	 */
	public ArrayList<MachineInfo> machineList;
	private ArrayList<MachineInfo> machineDbList;

	/**
	 * All three are created with the no-argument constructor during onCreateView, which runs on
	 * the main thread. Runnables posted to them, including those posted from doInBackground,
	 * therefore run on the main thread and may touch views.
	 */
	private Handler mainHandler, workerHandler, uiHandler;

	private GoogleMap googleMap;
	/**
	 * Passed as the third argument of findByMachineDateAndType. The previous-day action keeps it
	 * at 1 or above, while the next-day action increases it without limit.
	 */
	private int dayOffset = 1;
	/**
	 * Background colours cycled across fleet markers by index modulo markerColorsSize.
	 */
	private int[] markerColors;

	private int markerColorsSize;
	/**
	 * Second exit condition of the single-machine polling loop. cancelMachineQueryAfterTimeout
	 * clears it so the loop ends even if no reply was recorded.
	 */
	private boolean waitingForQ10Response = true;

	/**
	 * Static holder for the dd-MM-yyyy text. It keeps its previous value when parsing selectedDate
	 * fails.
	 */
	private static String displayDate;
	/**
	 * Date in ddMMyyyy form, the pattern updateDateText parses. It is passed to every DAO lookup.
	 */
	private String selectedDate;

	public TractorQuery locationDbList;

	/**
	 * Camera position used until a location is shown
	 */
	private LatLng de_lat_lon = new LatLng(18.577844270649187, 73.92905216664076);
	
	private static String mapTypeLabel;
	private static String satelliteTypeLabel;
	
	/**
	 * Static, so the dialog created by the most recent initViews is the one that every show and
	 * cancel call in this class acts on.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Second exit condition of the fleet polling loop. cancelFleetAfterTimeout clears it so the
	 * loader stops waiting and shows what it has.
	 */
	public boolean FLAG_WAIT_FEET_TRACK = true;
	/**
	 * Set by isQ10SendRequired. FleetLocationLoader reads it to decide whether to arm its 120000
	 * ms timeout.
	 */
	private boolean FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED = false;
	/**
	 * Fractional progress value. Adding 0.8333333 per one-second tick reaches about 100 after 120
	 * ticks, which lines up with the 120000 ms timeouts.
	 */
	private float progress;
	/**
	 * Zoom applied after a single marker is shown. onMapReady and machineSelectedFromDrawer use 17
	 * and 12 instead.
	 */
	private float zoomLevel = 18;
	public boolean FLEET_SELECTED = false;
	/**
	 * Set by the first delivered fleet SMS. It chooses between the "delivered but no reply" and
	 * "no location" messages when the fleet loader ends with no markers.
	 */
	private boolean FLAG_FLEET_SMS_DELIVERED_SUCCESSFULLY_TRACK = false;
	/**
	 * Reset to true before each fleet SMS is sent. The first successful sent result clears it, so
	 * only one FleetLocationLoader starts per batch.
	 */
	private boolean FLAG_FLEET_TRACK_SMS_SENT_FOR_NONE = true;
	/**
	 * Same one-shot pattern as the sent flag: only the first delivery result of a batch shows a
	 * toast and updates the dialog.
	 */
	private boolean FLAG_FLEET_TRACK_SMS_DELIVER_FOR_NONE = true;
	/**
	 * Cleared when the single-machine SMS is sent and set when it is delivered. The timeout
	 * handler uses it to pick its error message.
	 */
	private boolean FLAG_SMS_DELIVERED_SUCCESSFULLY_TRACK = false;
	/**
	 * True when onActivityCreated found no map yet, so onMapReady must run loadTrackData later.
	 */
	private boolean FLAG_MAP_READY_NOT_CALLED_FOR_TRACK_TAB = false;
	private Context context;
	/**
	 * The running single-machine query. It is kept so the timeout can cancel it.
	 */
	private MachineLocationQuery machineTask;

	private TextView mTVErrorText;

	/**
	 * Starts at the int default 0, which is not MAP_TYPE_HYBRID, so the first toggle switches the
	 * map to hybrid.
	 */
	private int mapType;

	/**
	 * Sent status of the location query SMS for a single machine
	 */
	private BroadcastReceiver sentReceiver = new BroadcastReceiver(){
		// Handles the sent result of the single-machine query SMS. On success it stops the
		// inherited timeout and starts polling for the reply. On a failure code it shows a
		// matching message, re-enables the track button and closes the dialog without starting a
		// task.
		public void onReceive(Context arg0, Intent arg1) {
			switch (getResultCode()) {
			case  Activity.RESULT_OK:
				/*clear pending process when response returned*/
				cancelled = true;
				// Sets the inherited cancelled flag and stops the inherited timer, if one exists,
				// because the send timeout no longer applies.
				if(timer != null){
					 timer.cancel();
				}
				Logger.logInfo(TAG,"in mMachineTrackSmsSentReceiver. case RESULT_OK");
				FLAG_SMS_DELIVERED_SUCCESSFULLY_TRACK = false;
				// Constants.ENABLE_FLAG gates only the step-by-step dialog text, not the query
				// itself.
				if (Constants.ENABLE_FLAG) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(context.getString(R.string.track_update) + " - "
                                + context.getString(R.string.sms_step1_complete));
                    }
                }
				// The query task is started only once the SMS is reported sent. The reply is then
				// awaited by polling SettingsCache.q10RepliedDevices.
				machineTask = new MachineLocationQuery(selectedMachine);
				machineTask.execute();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Logger.logError(TAG,"in mMachineTrackSmsSentReceiver. case RESULT_ERROR_GENERIC_FAILURE");
				String message = context.getString(R.string.data_not_sent_label);
				showErrorText(message);
				SettingsCache.trackButtonEnabled = true;
				cancelProgressDialog();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Logger.logError(TAG,"in mMachineTrackSmsSentReceiver. case RESULT_ERROR_RADIO_OFF");
				String message1 = context.getString(R.string.airplane_mode_label);
				showErrorText(message1);
				SettingsCache.trackButtonEnabled = true;
				cancelProgressDialog();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Logger.logError(TAG,"in mMachineTrackSmsSentReceiver. case RESULT_ERROR_NO_SERVICE");
				String message2 = context.getString(R.string.no_service_label);
				showErrorText(message2);
				SettingsCache.trackButtonEnabled = true;
				cancelProgressDialog();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Logger.logError(TAG,"in mMachineTrackSmsSentReceiver. case RESULT_ERROR_NULL_PDU");
				String message3 = context.getString(R.string.data_not_sent_label);
				showErrorText(message3);
				SettingsCache.trackButtonEnabled = true;
				cancelProgressDialog();
				break;
			// An unlisted result code is logged only, so the dialog and the track button stay as
			// they are.
			default:
				Logger.logError(TAG,"in smsSentReceiver. case default");
				break;
			}
		}
	};
	
	private BroadcastReceiver deliverReceiver = new BroadcastReceiver(){
		// Reacts to the "SMS_DELIVER_MACHINE_TRACK" broadcast. On success it records the delivery
		// so a later timeout reports "delivered but no reply" rather than "switched off or out of
		// coverage".
		public void onReceive(Context arg0, Intent arg1) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(context,context.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
				Logger.logInfo(TAG, "SMS delivered for machine track");
				FLAG_SMS_DELIVERED_SUCCESSFULLY_TRACK = true;
				if (Constants.ENABLE_FLAG) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(context.getString(R.string.track_update) + " "
                                + context.getString(R.string.sms_step2_complete));
                    }
                }
				break;
			// A cancelled delivery is logged only and leaves FLAG_SMS_DELIVERED_SUCCESSFULLY_TRACK
			// as it was.
			case Activity.RESULT_CANCELED:
				Logger.logInfo(TAG, "SMS not delivered");
				break;
			default:
				Logger.logInfo(TAG,"something went wrong");
				break;
			}
		}
	};

	/**
	 * Sent status of the location query SMS for the fleet
	 */
	private BroadcastReceiver fleetSentReceiver = new BroadcastReceiver(){
		// Handles sent results of the fleet query SMS, which share one action string across all
		// machines of the batch.
		public void onReceive(Context arg0, Intent arg1) {
			switch (getResultCode()) {
			case  Activity.RESULT_OK:
				/*clear pending process when response return*/
				cancelled = true;
				if(timer != null){
					 timer.cancel();
				}
				// sendQ10ToFleet sends the whole batch in one main-thread loop, and broadcasts are
				// delivered on that same thread. By the time any result arrives, pendingCount
				// therefore already holds the full number of queries sent. The first success
				// starts the loader, and later successes fall through to the log.
				if (FLAG_FLEET_TRACK_SMS_SENT_FOR_NONE) {
					Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. in if(FLAG_FLEET_TRACK_SMS_SENT_FOR_NONE) - first FleetSMS sent");
					FLAG_FLEET_TRACK_SMS_SENT_FOR_NONE = false;
					
					FLAG_FLEET_SMS_DELIVERED_SUCCESSFULLY_TRACK = false;

					// The loader waits until fleetTrackLocationsById holds pendingCount entries.
					// For example, if 3 of 5 machines lacked a recent report, it waits for 3
					// replies.
					new FleetLocationLoader(machineList, SettingsCache.pendingCount).execute();
					if (Constants.ENABLE_FLAG) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(context.getString(R.string.fleet_track_update) + " - "
                                    + context.getString(R.string.sms_step1_complete));
                        }
                    }
				} else {
					Logger.logInfo(TAG,	"in mFleetTrackSmsDeliverReceiver. No action taken as FLAG_FLEET_TRACK_SMS_SENT_FOR_NONE is false");
				}
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Logger.logError(TAG,"in mCombineTrackSmsSentReceiver. case RESULT_ERROR_GENERIC_FAILURE");
				showErrorText(context.getString(R.string.data_not_sent_label));
				SettingsCache.trackButtonEnabled = true;
				// For generic failure, no service and null PDU, the dialog closes only for a
				// single-machine fleet, so in a larger fleet other sends can still proceed. Radio
				// off closes the dialog regardless.
				if (machineList.size() == 1) {
					cancelProgressDialog();
				}
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Logger.logError(TAG,"in mCombineTrackSmsSentReceiver. case RESULT_ERROR_RADIO_OFF");
				showErrorText(context.getString(R.string.airplane_mode_label));
				SettingsCache.trackButtonEnabled = true;
				cancelProgressDialog();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Logger.logError(TAG,"in mCombineTrackSmsSentReceiver. case RESULT_ERROR_NO_SERVICE");
				showErrorText(context.getString(R.string.no_service_label));
				SettingsCache.trackButtonEnabled = true;
				if (machineList.size() == 1) {
					cancelProgressDialog();
				}
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Logger.logError(TAG,"in mCombineTrackSmsSentReceiver. case RESULT_ERROR_NULL_PDU");
				showErrorText(context.getString(R.string.data_not_sent_label));
				SettingsCache.trackButtonEnabled = true;
				if (machineList.size() == 1) {
					cancelProgressDialog();
				}
				break;
			default:
				Logger.logError(TAG,"in smsSentReceiver. case default");
				break;
			}
		}
	};
	
	private BroadcastReceiver fleetDeliverReceiver = new BroadcastReceiver(){
		// Same one-shot scheme as fleetSentReceiver. The first successful delivery of a batch sets
		// FLAG_FLEET_SMS_DELIVERED_SUCCESSFULLY_TRACK and updates the dialog, and later ones only
		// log.
		public void onReceive(Context arg0, Intent arg1) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				if (FLAG_FLEET_TRACK_SMS_DELIVER_FOR_NONE) {

					Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. in if(FLAG_FLEET_TRACK_SMS_DELIVER_FOR_NONE) - first FleetSMS delivered");
					FLAG_FLEET_TRACK_SMS_DELIVER_FOR_NONE = false;

					Toast.makeText(context,context.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();

					Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. SMS delivered for fleet track");

					FLAG_FLEET_SMS_DELIVERED_SUCCESSFULLY_TRACK = true;
					if (Constants.ENABLE_FLAG) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(context.getString(R.string.fleet_track_update) + " - "
                                    + context.getString(R.string.sms_step2_complete));
                        }
                    }
				} else {
					Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. No action taken as FLAG_FLEET_TRACK_SMS_DELIVER_FOR_NONE is false");
				}
				break;
			case Activity.RESULT_CANCELED:
				Logger.logInfo(TAG, "SMS not delivered");
				break;
			default:
				Logger.logInfo(TAG, "something went wrong");
				break;
			}
		}
	};
	
	/**
	 * Clears the error line, the start time and every marker on the map. Each navigation and
	 * update path calls it before drawing new markers.
	 */
	public void resetView() {
		mTVErrorText.setText("");
		mTVErrorText.setVisibility(View.INVISIBLE);
		mTVStartTime.setText("");
		clearMap();
	}

	/**
	 * Switches to fleet mode and immediately draws the stored locations of every machine in
	 * machineList.
	 */
	public void fleetSelected() {
		Logger.logInfo(TAG, "in fleetSelectedTrackTractor");
		FLEET_SELECTED = true;
		setHeaderText(context.getString(R.string.fleet_label));
		loadTrackData();
	}

	/**
	 * Resets both the dialog bar and the progress field so the next wait starts from 0. Any
	 * exception, including a failed cast of context to Activity, is caught and printed.
	 */
	private void cancelProgressDialog() {
		Logger.logInfo(TAG, "in cancelProgressDialog");
		try {
			// A dialog must not be touched once the hosting activity is finishing.
			if (!((Activity) context).isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setProgress(0);
					progressDialog.cancel();
					progress = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Configures and shows the shared dialog only if it exists and is not already showing. The
	 * repeated calls from onPreExecute and waitForUpdate therefore do not reset a running bar.
	 */
	private void showProgressDialog() {
		Logger.logInfo(TAG, "in showProgressDialog");
		try {
			if (!((Activity) context).isFinishing()) {
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
					progressDialog.setCancelable(false);
					progress = 0;
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// Null formats hide the "n/max" and percent labels, leaving only the bar.
					progressDialog.setProgressNumberFormat(null);
					progressDialog.setProgressPercentFormat(null);
					progressDialog.setProgress(0);
					progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
					progressDialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the message and schedules it to be cleared 20000 ms later.
	 */
	private void showErrorText(final String errMsgString) {
		try {
			Logger.logInfo(TAG, "in showErrTextMessage. msg: " + errMsgString);
			mTVErrorText.setText(errMsgString);
			mTVErrorText.setVisibility(View.VISIBLE);

			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mainHandler != null) {
						// This drops every pending runnable on mainHandler, including clear
						// runnables from later messages. For example, with messages at 0 s and 5
						// s, the first clear fires at 20 s, removes the second runnable and clears
						// the line, so the second message stays visible for only 15 s.
						mainHandler.removeCallbacksAndMessages(null);
					}
					mTVErrorText.setText("");
					mTVErrorText.setVisibility(View.INVISIBLE);
				}
			}, 20000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wires views, colours, labels, the shared dialog and the four button listeners, then sets the
	 * date and header text. It requires context to be set, which onCreateView does first.
	 */
	private void initViews(View view) {
		Logger.logInfo(TAG, "in initFragUITrack");

		// initMap runs before mTVErrorText and mainHandler are assigned. Any failure message it
		// tries to show depends on showErrorText catching its own exceptions.
		initMap();
		progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));

		mainHandler = new Handler();
		
		workerHandler = new Handler();
		// Assigns the static Resources used later by updateDateText and for the map type labels.
		mResources = getResources();

		mTVErrorText = (TextView) view.findViewById(R.id.tv_track_err_msg);
		mTVDateTitleBar = (TextView) view.findViewById(R.id.mTVDateTitleBar);
		mTVMapView = (TextView) view.findViewById(R.id.tv_map_view_track);
		mTVHeader = (TextView) view.findViewById(R.id.tv_header_track);
		Button mBtnUpdateTrack = (Button) view.findViewById(R.id.mBtnUpdateTrack);
		
		mRedColor = ContextCompat.getColor(context, R.color.red);
		mYellowColor = ContextCompat.getColor(context, R.color.yellow);
		
		/*
		 * Color array for marker text background
		 */
		markerColors = mResources.getIntArray(R.array.color_array_map_marker);
		
		mTVStartTime = (TextView) view.findViewById(R.id.tv_track_nav_header_time_start);
		Button mBtnNavRightTitleBarTrack = (Button) view.findViewById(R.id.mBtnNavRightTitleBarTrack);
		Button mBtnNavLeftTitleBarTrack = (Button) view.findViewById(R.id.mBtnNavLeftTitleBarTrack);
		
		// Each new view starts on offset 1 for today's date.
		dayOffset = 1;
		markerColorsSize = markerColors.length;
		// Replaces the field's initial default camera position before onMapReady uses it.
		de_lat_lon = new LatLng(18.515252, 73.929052);
		mapTypeLabel = mResources.getString(R.string.map_type);
		satelliteTypeLabel = mResources.getString(R.string.sat_type);
		
		selectedDate = DateUtils.getTodayDate();

		updateDateText();
		
		mBtnUpdateTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateClickedTrack();
			}
		});
		
		mTVMapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMapTypeAction();
			}
		});
		
		// The left title bar button is wired to goToNextDayAction, which increases dayOffset.
		mBtnNavLeftTitleBarTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextDayAction();
			}
		});
		
		// The right title bar button is wired to goToPreviousDayAction, which decreases dayOffset
		// but never below 1.
		mBtnNavRightTitleBarTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPreviousDayAction();
			}
		});

		// When fleet mode was already chosen, the header shows the fleet label paired with the
		// machine name.
		if (selectedMachine != null) {
			if (FLEET_SELECTED) {
				setHeaderTextPair(context.getString(R.string.fleet_label), selectedMachine.getMachineName());
			} else {
				setHeaderText(selectedMachine.getMachineName());
			}
		}

		// Runs only when machineList was already assigned. The list is then replaced by a fresh
		// one filled from the hosting TrackActivity's tractors, and stays empty when that list is
		// null.
		if (machineList != null) {
			machineList = new ArrayList<>();
			machineList.clear();
			if(getActivity() != null && ((TrackActivity) getActivity()).tractors != null)
			machineList.addAll(((TrackActivity) getActivity()).tractors);
			Logger.logInfo(TAG, "mMachineList 2 size: " + machineList.size());
		} else {
			Logger.logWarning(TAG, "in initFragUITrack. mSelectedMachine null, so mMachineList and mLocationDBUtilsMachine might be null");
		}
	}

	/**
	 * Callback for the inherited timeout. Both startTimeout calls in this class pass it as the
	 * handler, so an SMS that never reports a sent result ends with "data not sent", a re-enabled
	 * button and a closed dialog.
	 */
	@Override
	public void onDone() {
		showErrorText(context.getString(R.string.data_not_sent_label));
		SettingsCache.trackButtonEnabled = true;
		cancelProgressDialog();
	}

	/**
	 * Waits for fleet replies and then draws one marker per machine. A fresh reply from
	 * fleetTrackLocationsById is used if present, otherwise the report saved by sendQ10ToFleet,
	 * and finally the camera frames all the markers.
	 */
	private class FleetLocationLoader extends AsyncTask<Void, Void, Void> {
		
		private final String tag = FleetLocationLoader.class.getSimpleName(); 

		/**
		 * Number of replies to wait for, captured from SettingsCache.pendingCount when the task is
		 * created.
		 */
		private int expectedCount;
		private ArrayList<MachineInfo> machines;
		private Runnable timeout;

		public FleetLocationLoader(ArrayList<MachineInfo> machines, int expectedCount) {
			this.machines = machines;
			this.expectedCount = expectedCount;
		}

		@SuppressWarnings("SuspiciousMethodCalls")
		@Override
		protected Void doInBackground(Void... params) {

			// Polls once a second until enough replies have arrived or cancelFleetAfterTimeout
			// clears FLAG_WAIT_FEET_TRACK.
			while ((SettingsCache.fleetTrackLocationsById.size() < expectedCount) && FLAG_WAIT_FEET_TRACK) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Views cannot be changed from the background thread, so each progress step is
				// posted to the main-thread handler.
				workerHandler.post(new Runnable() {
					@Override
					public void run() {
						progress += 0.8333333F;
						progressDialog.setProgress((int) progress);
					}
				});
			}
			Logger.logInfo(tag,	"in doInBackground in AsyncGetLatestLocationOfMachines_Fleet_Track"
						+ ". hashMap_MachineId_MachineLocation_Fleet_Track.size():" + SettingsCache.fleetTrackLocationsById.size()
						+ "\t   FLAG_WAIT_FEET_TRACK: " + FLAG_WAIT_FEET_TRACK);
			return null;
		}

		/**
		 * Runs on the main thread after the wait ends, whether it ended from replies or from the
		 * timeout.
		 */
		@SuppressWarnings("SuspiciousMethodCalls")
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			try {
				// Re-enables the button and cancels the pending timeout so it cannot fire after
				// the results are shown.
				SettingsCache.trackButtonEnabled = true;

				workerHandler.removeCallbacks(timeout);
				Logger.logInfo(tag,	"in onPostExecute in AsyncGetLatestLocationOfMachines_Fleet_Track");
				
				/*
				 * Markers added in this process
				 */
				ArrayList<Marker> shownMarkersList = new ArrayList<>(machines.size());

				for (MachineInfo machine : machines) {
					MachineLocation location ;
					Integer machineId = machine.getMachineId();
					// A fresh reply is always drawn red.
					if (SettingsCache.fleetTrackLocationsById.containsKey(machineId)) {
						Logger.logInfo(tag,	"in onPostExecute. in hashMap_MachineId_MachineLocation_Fleet_Track " + "for machineId: " + machineId);
						location = SettingsCache.fleetTrackLocationsById.get(machineId);
						Marker marker = addCustomMarker(new LatLng(location.getLatitude(), location.getLongitude()), machine.getMachineName() + "\n" + getLocationText(location), false, mRedColor, location, machine);
						shownMarkersList.add(marker);
					} else {
						Logger.logInfo(tag,	"in onPostExecute. in else of hashMap_MachineId_MachineLocation_Fleet_Track " + "for machineId: " + machineId);
						int markerColor;
						/*fall back to the location saved before the query; a recent one is marked red*/
						if (SettingsCache.fleetTrackSavedLocationsById != null) {
							// A machine without a fresh reply and without a saved report gets no
							// marker.
							location = SettingsCache.fleetTrackSavedLocationsById.get(machineId);
							if (location != null) {
								Logger.logInfo(tag,	"in onPostExecute in AsyncGetLatestLocationOfMachines_Fleet_Track. in if saved location not null");
								// A saved report that passes isTimeLessThan with 120 is drawn red,
								// otherwise yellow.
								if (DateUtils.isTimeLessThan(location.getFixTime(), 120)) {
									Logger.logInfo(tag, "in onPostExecute in AsyncGetLatestLocationOfMachines_Fleet_Track. in if DateTimeUtils.isTimeLes. made RED");
									markerColor = mRedColor;
								} else {
									markerColor = mYellowColor;
								}
								Logger.logInfo(tag,	"in onPostExecute in AsyncGetLatestLocationOfMachines_Fleet_Track. in else saved location not null");
								Marker marker = addCustomMarker(new LatLng(location.getLatitude(), location.getLongitude()), machine.getMachineName() + "\n" + getLocationText(location), false, markerColor, location, machine);
								shownMarkersList.add(marker);
							} else {
								Logger.logInfo(tag,	"in onPostExecute in AsyncGetLatestLocationOfMachines_Fleet_Track. location empty");
							}
						} else {
							Logger.logError(tag,"in onPostExecute. ETController.hashMap_Id_LatestLocation_FLEET_TRACK null. This should not happen. Logic needs to change");
						}
					}
				}
				
				cancelProgressDialog();
				// The camera moves only if at least one marker was added. Otherwise the message
				// depends on whether any fleet SMS was delivered.
				if (shownMarkersList.size() > 0) {
					moveCameraForMarkers(shownMarkersList);
				} else {
					Logger.logInfo(tag, "in onPostExecute in AsyncGetLatestLocationOfMachines_Fleet_Track. shownMarkersList empty");
					if (FLAG_FLEET_SMS_DELIVERED_SUCCESSFULLY_TRACK) {					
						String noLocationMessage = context.getString(R.string.sms_deliver_but_no_reply);
						showErrorText(noLocationMessage);
					} else {
						String noLocationMessage = context.getString(R.string.no_location_info_available);
						showErrorText(noLocationMessage);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the main thread before the wait starts. It resets the wait flag and the reply
		 * map, shows the dialog and arms the fleet timeout.
		 */
		@SuppressWarnings("SuspiciousMethodCalls")
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			Logger.logInfo(tag,	"in onPreExecute in AsyncGetLatestLocationOfMachines_Fleet_Track");
			
			// Must be true before doInBackground starts, or an earlier timeout would end this wait
			// at once.
			FLAG_WAIT_FEET_TRACK = true;
			
			// Only replies stored after this point count toward expectedCount, because the map is
			// emptied here and the wait loop counts its entries.
			if (SettingsCache.fleetTrackLocationsById == null) {
				SettingsCache.fleetTrackLocationsById = new HashMap<>(machines.size());
			} else {
				SettingsCache.fleetTrackLocationsById.clear();
			}
			if (FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED) {				
				showProgressDialog();
				timeout = new Runnable() {
					@Override
					public void run() {
						if (workerHandler != null) {
							workerHandler.removeCallbacksAndMessages(null);
						}
						cancelFleetAfterTimeout();
					}
				};
				// After 120000 ms the timeout clears every pending workerHandler message,
				// including queued progress steps, and ends the wait.
				workerHandler.postDelayed(timeout, 120000L);

			} else {		
				Logger.logInfo(tag,	"in onPreExecute AsyncGetLatestLocationOfMachines_Fleet_Track."
							+ " in else FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED");

			}
			// Shows the dialog again, which does nothing if it is already showing, and starts the
			// two-minute logging thread.
			waitForUpdate();
		}
	}

	/**
	 * Re-enables the button, closes the dialog and clears FLAG_WAIT_FEET_TRACK. The loader loop
	 * then exits and onPostExecute draws the saved locations.
	 */
	private void cancelFleetAfterTimeout() {
		try {
			
			Logger.logInfo(TAG, "in cancelAfterTimeout_AsyncGetLatestLocationOfMachine_Fleet_Track");

			SettingsCache.trackButtonEnabled = true;
			Logger.logInfo(TAG, "in cancelAfterTimeout_AsyncGetLatestLocationOfMachine_Fleet_Track. ETController.TRAKE_BTN_ENABLE made true");
			cancelProgressDialog();
			// This is what actually stops the polling loop in FleetLocationLoader.doInBackground.
			FLAG_WAIT_FEET_TRACK = false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true once a machine has no stored location for selectedDate, or has one that fails
	 * the isTimeLessThan check with 120. The break stops the scan at that first machine. It also
	 * sets FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED to match the result.
	 */
	private boolean isQ10SendRequired() {
		boolean isMsgExchangeRequired = false;
		MachineLocation machineLocation;
		// Reset first, so a false result also leaves the flag false.
		FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED = false;
		Logger.logInfo(TAG, "in isQ10SMSSendRequired_Fleet_Track. first value of FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED is false");
		// Each machine is looked up for selectedDate through the shared DAO instance.
		for (MachineInfo machine : machineList) {
			/*checking if it is there in latest location*/
			tractorLocDal = TractorLocationDao.getInstance(context);
			machineLocation = tractorLocDal.findByMachineAndDate(machine, selectedDate);
			if (machineLocation != null) {
				/*a recent report needs no query*/
				if (DateUtils.isTimeLessThan(machineLocation.getFixTime(), 120)) {
					// continue skips the break, so only machines with a recent report let the scan
					// move on. If all pass, the result stays false.
					continue;
				} else {
					isMsgExchangeRequired  = true;
					FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED = true;
					Logger.logInfo(TAG, " FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED made true");
				}
			} else {
				isMsgExchangeRequired = true;
				FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED = true;
				Logger.logInfo(TAG, "in in isQ10SMSSendRequired_Fleet_Track. FLAG_FLEET_TRACE_Q10_MSG_SEND_REQUIRED made true");
			}
			// Reached after the first machine that needs a query, so the flag and the result are
			// both true.
			break;
		}
		return isMsgExchangeRequired;
	}
	
	private void waitForUpdate() {
		/*shows the progress dialog; the thread only waits two minutes and logs*/
		Logger.logInfo(TAG, "in handlePd");
		showProgressDialog();
		// The thread only sleeps for 120000 ms and logs. It changes no state and is not joined or
		// interrupted anywhere.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(120000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.logInfo(TAG, "in handlePd. ETController.TRACK_UPDATE_FINISHED made true after sleep");
			}
		}).start();
	}

	/**
	 * Builds a marker icon from R.layout.custom_marker_layout, with the text on a background of
	 * markerColor, and adds it to the map. It returns null when the map is not ready or when any
	 * step throws, so callers may receive null.
	 */
	@SuppressLint("NewApi")
	private Marker addCustomMarker(LatLng latLng, String markerText, boolean showInfoWindow, int markerColor,
			MachineLocation machineLocation, MachineInfo machineInfo) {
		Logger.logError(TAG, "showCustomMarkerCreatedFromLayoutTrack "+machineLocation.getVehicleSpeed());
		Marker marker = null;
		final String speedText = machineLocation.getVehicleSpeed();
		try {
			View customMarkerView = View.inflate(context, R.layout.custom_marker_layout, null);
			TextView tvInCutomMarkerLayout = (TextView)customMarkerView.findViewById(R.id.tv_in_cutom_marker_layout);
			
			// The stroke uses the same colour as the fill, so the 1 px border blends into the
			// background.
			GradientDrawable shapeDrawable = new GradientDrawable();
			shapeDrawable.setColor(markerColor);
			int strokeWidth = 1;
			shapeDrawable.setStroke(strokeWidth, markerColor);
			
			// View.setBackground exists only from API 16, so older devices use the deprecated
			// setter.
			if (Build.VERSION.SDK_INT < 16) {
				//noinspection deprecation
				tvInCutomMarkerLayout.setBackgroundDrawable(shapeDrawable);
			} else {
				tvInCutomMarkerLayout.setBackground(shapeDrawable);
			}
			
			MarkerOptions options = new MarkerOptions();
			options.position(latLng);
			// Every call in this class passes false here, so markers are not draggable.
			options.draggable(showInfoWindow);
			options.alpha(0.75F);
			// Anchors the bottom centre of the icon on the position, and alpha 0.75 keeps the map
			// partly visible through it.
			options.anchor(0.5f, 1);
			Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. markerText: " + markerText);
			// A non-null speed is added as a third line. For example "Name\n10:30 AM" with speed
			// "12" becomes "Name\n10:30 AM\n12 km/h".
			if(speedText!=null)
				markerText += "\n" + speedText+" km/h";
			Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. textPlusVS: " + markerText);
			tvInCutomMarkerLayout.setText(markerText);
			// "%2f" sets a minimum width of 2 with the default six decimals. For example 18.515252
			// formats as "18.515252", and the longitude goes into the snippet the same way.
			String latString = String.format(Locale.getDefault(), "%2f", machineLocation.getLatitude());
			Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. latText: "+latString);
			options.title(latString);
			String longString = String.format(Locale.getDefault(), "%2f", machineLocation.getLongitude());
			Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. longText: "+longString);
			options.snippet(longString);
			
			// The inflated layout is rendered to a bitmap by AppUtils.captureViewBitmap and used
			// as the marker icon.
			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(AppUtils.captureViewBitmap(context, customMarkerView));
			options.icon(icon);

			if (googleMap != null) {
				/*adding marker to map*/
				marker = googleMap.addMarker(options);
			} else {
				Logger.logError(TAG, "in showCustomMarkerCreatedFromLayoutTrack. mGoogleMap null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return marker;
	}
	
	/**
	 * Send a location query SMS to every fleet machine without a recent location
	 */
    @SuppressLint("UseSparseArrays")
	private void sendQ10ToFleet() {

		Logger.logInfo(TAG,	"in sendQ10Queries_Fleet_Track");

		// The dialog appears before any query is sent. The fleet loader later takes it over after
		// the first sent result.
		showProgressDialog();

		MachineLocation machineLocation;
		// A new map on every update holds any report found for selectedDate, recent or not, as the
		// fallback for machines that do not reply.
		SettingsCache.fleetTrackSavedLocationsById = new HashMap<Integer, MachineLocation> (machineList.size());
		// Counts the queries sent in this batch. It is read by fleetSentReceiver when it starts
		// the loader.
		SettingsCache.pendingCount = 0;
		

		for (MachineInfo machine : machineList) {
			int machineId = machine.getMachineId();

			tractorLocDal = TractorLocationDao.getInstance(context);
			machineLocation = tractorLocDal.findByMachineAndDate(machine, selectedDate);
			if (machineLocation != null) {
				/* Store latest report */
				SettingsCache.fleetTrackSavedLocationsById.put(machineId, machineLocation);
			}
			if (machineLocation != null) {
				/*a recent report needs no query*/
				if (DateUtils.isTimeLessThan(machineLocation.getFixTime(), 120)) {
						continue;
				}
			}
			Logger.logInfo(TAG,"in sendQ10Queries_Fleet_Track. in last else, sending Q10");

			// Every machine shares the same action string and request code 2, so all sent and
			// delivered results arrive at the two fleet receivers.
			Intent sentIntent = new Intent("SMS_SENT_FLEET_TRACK");
			PendingIntent sentPI = PendingIntent.getBroadcast(context, 2, sentIntent, 0);

			Intent deliveredIntent = new Intent("SMS_DELIVER_FLEET_TRACK");
			PendingIntent deliverPI = PendingIntent.getBroadcast(context, 2, deliveredIntent, 0);

			// Re-arming both one-shot flags for each send keeps them true until the first
			// broadcast of the batch is handled.
			FLAG_FLEET_TRACK_SMS_SENT_FOR_NONE = true;
			FLAG_FLEET_TRACK_SMS_DELIVER_FOR_NONE = true;

			// Starts the inherited timeout with onDone as its handler.
			startTimeout(this::onDone);

			SettingsCache.pendingCount++;

			// The destination is the country code followed by the tele device number, the same key
			// the reply collections use.
			SmsHelper.sendTractorLocationQuery(context, machine.getCountryCode() + machine.getTeleDeviceNo(), null, sentPI, deliverPI);
		}
	}
	
	/**
	 * Waits for the reply to the location query of one machine and shows it
	 */
	class MachineLocationQuery extends AsyncTask<Void, Void, Boolean> {

		private final String tag = MachineLocationQuery.class.getSimpleName();

		private MachineInfo machine;
		/**
		 * Posted on workerHandler in onPreExecute and removed once a location is shown.
		 */
		private Runnable timeout;

		public MachineLocationQuery(MachineInfo machine) {
			this.machine = machine;
		}

		/**
		 * Polls once a second until the device key appears in q10RepliedDevices or the timeout
		 * clears waitingForQ10Response. It returns false only if an exception escapes the loop.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				
				Logger.logInfo(tag, "in doInBack in AsyncGetLocationByQuery_MACHINE_TRACK");
				while (!SettingsCache.q10RepliedDevices.contains(machine.getCountryCode() + machine.getTeleDeviceNo())
						&& (waitingForQ10Response == true)) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
						e.printStackTrace(); 
					}
					// As in the fleet loader, the progress step is posted to the main thread
					// because background threads cannot change views.
					workerHandler.post(new Runnable() {
						@Override
						public void run() {
							progress += 0.8333333F;
							progressDialog.setProgress((int) progress);
						}
					});
				}
				
				Logger.logInfo(tag, "in doInBack in AsyncGetLocationByQuery_MACHINE_TRACK. after while.");
				Logger.logInfo(tag, "in doInBack. ETController.teleDevListForWhoQ10QueryResponseReceived.size" + ": " + SettingsCache.q10RepliedDevices.size());
				Logger.logInfo(tag, "in doInBack. FLAG_WAIT_FOR_Q10_RESPONSE_MACHINE_TRACK" + ": " + waitingForQ10Response);

				
				return true;
			} catch (Exception e) {
				Logger.logInfo(tag, "in Exception in AsyncGetLocationByQuery_MACHINE_TRACK");
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Not called if the timeout cancelled the task, since AsyncTask then calls onCancelled
		 * instead.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			try {
				
				SettingsCache.trackButtonEnabled = true;
				Logger.logInfo(tag, "in onPostExecute in" + " AsyncGetLocationByQuery_MACHINE_TRACK. result: " + result);
				
				// Reads the reply keyed by country code plus tele device number.
				// updateClickedTrack creates this map before sending, so it is not null here.
				MachineLocation machineLocation = SettingsCache.q10LocationsByDevice.get(machine.getCountryCode() + machine.getTeleDeviceNo());
				if (machineLocation != null) {
					/*adding the new location marker and focusing on it*/
					LatLng latLngNew = new LatLng(machineLocation.getLatitude(), machineLocation.getLongitude());
					addCustomMarker(latLngNew, getLocationText(machineLocation), false, mRedColor, machineLocation, machine);
					setStartTimeText(machineLocation.getTime());
					
					// The dialog and the timeout are cleared only when a location is found. With
					// no location, the dialog stays open and the pending timeout still fires.
					cancelProgressDialog();
					workerHandler.removeCallbacks(timeout);
					moveCameraTo(latLngNew, zoomLevel);

				} else {
					Logger.logInfo(tag, "in onPostExecute in AsyncGetLocationByQuery_MACHINE_TRACK. location empty");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Resets the wait state, shows the dialog and arms a 120000 ms timeout before polling
		 * begins.
		 */
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			Logger.logInfo(tag, "in onPreExecute in" + " AsyncGetLocationByQuery_MACHINE_TRACK");
			
			// Must be true before polling, or an earlier timeout would make doInBackground return
			// at once.
			waitingForQ10Response = true;
			
			if (SettingsCache.q10RepliedDevices == null) {
				SettingsCache.q10RepliedDevices = new ArrayList<>();
			} else {
				// Removes any earlier reply from this device, so an old entry cannot end the new
				// wait immediately.
				SettingsCache.q10RepliedDevices.remove(machine.getCountryCode() + machine.getTeleDeviceNo());
			}
			Logger.logInfo(tag, "in onPreExecute. ETController.teleDevListForWhoQ10QueryResponseReceived.size" + ": " + SettingsCache.q10RepliedDevices.size());
			showProgressDialog();
			
			Logger.logInfo(tag, "in AsyncGetLocationByQuery_MACHINE_TRACK constructor");
			
			timeout = new Runnable() {
				@Override
				public void run() {
					if (workerHandler != null) {
						workerHandler.removeCallbacksAndMessages(null);
					}
					cancelMachineQueryAfterTimeout(true, machine);
				}
			};
			// On timeout, every pending workerHandler message is dropped and the query is
			// cancelled.
			workerHandler.postDelayed(timeout, 120000L);

			waitForUpdate();
		}
	}

	/**
	 * Stops the single-machine wait. It closes the dialog, cancels machineTask and clears
	 * waitingForQ10Response so the loop exits. If no reply was recorded, it explains the silence
	 * according to whether delivery was confirmed.
	 */
	private void cancelMachineQueryAfterTimeout(boolean mayInterruptIfRunning, MachineInfo machine) {
		try {
			
			Logger.logInfo(TAG, "in cancelAsyncGetLocationByQueryAfterTimeout_MACHINE_TRACK");

			SettingsCache.trackButtonEnabled = true;
			Logger.logInfo(TAG, "in cancelAsyncGetLocationByQueryAfterTimeout_MACHINE_TRACK. ETController.TRACK_BTN_ENABLE made true");
			cancelProgressDialog();
			// Cancelling the task prevents onPostExecute from running. Clearing the flag below is
			// what lets the polling loop itself return.
			machineTask.cancel(mayInterruptIfRunning);

			waitingForQ10Response = false;
			// A reply that arrived just before the timeout needs no message.
			if (SettingsCache.q10RepliedDevices.contains(machine.getCountryCode() + machine.getTeleDeviceNo())) {
				Logger.logInfo(TAG, "in cancelAsyncGetLocationByQueryAfterTimeout_MACHINE_TRACK in else");
			} else {
				if (FLAG_SMS_DELIVERED_SUCCESSFULLY_TRACK) {
					showErrorText(context.getString(R.string.sms_deliver_but_no_reply));
				} else {
					showErrorText(context.getString(R.string.tractor_switched_of_or_out_of_coverage_msg_msg));
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the initial view. In fleet mode it shows every machine's stored location; otherwise it
	 * shows one yellow marker for selectedMachine, or "data not available" when the DAO has
	 * nothing for selectedDate and dayOffset.
	 */
	private void loadTrackData() {
		Logger.logInfo(TAG, "in activityCreatedTrack");

		if (FLEET_SELECTED) {

			Logger.logInfo(TAG, "in activityCreatedTrack Track. in if(FLEET_SELECTED)");
			showLatestMachineLocations();

		} else {

			Logger.logInfo(TAG,	"in activityCreatedTrack Track. in else of if(FLEET_SELECTED)" + selectedMachine);

			tractorLocDal = TractorLocationDao.getInstance(context);
			MachineLocation machineLocation = tractorLocDal.findByMachineDateAndType(selectedMachine, selectedDate, dayOffset);

			if (machineLocation != null) {

				LatLng latLngNavigatedOrdered = new LatLng(machineLocation.getLatitude(), machineLocation.getLongitude());
				Logger.logInfo(TAG,
						"in activityCreatedTrack in ordered-location not null." + " Latitude: "
								+ machineLocation.getLatitude() + " long: " + machineLocation.getLongitude()
								+ "latLngNavigatedOrdered: " + latLngNavigatedOrdered);
				// The label comes from DateUtils.formatDateAndTime instead of a time-only text.
				addCustomMarker(latLngNavigatedOrdered, DateUtils.formatDateAndTime(machineLocation), false, mYellowColor, machineLocation, selectedMachine);
				setStartTimeText(machineLocation.getTime());
				moveCameraTo(latLngNavigatedOrdered, zoomLevel);

				// The same camera move is repeated 4000 ms later on uiHandler.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Logger.logInfo(TAG,
								"in activityCreatedTrack for Track. in run");

						moveCameraTo(latLngNavigatedOrdered, zoomLevel);
					}
				}, 4000L);
			} else {
				Logger.logInfo(TAG, "in activityCreatedTrack. in else, no ordered location");
				String noLocationMessage = context.getString(R.string.data_not_available);
				showErrorText(noLocationMessage);
			}
		}
	}

	/**
	 * Loads data only when both the machine and the map are available. If the map is still
	 * pending, it leaves a flag for onMapReady.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.logInfo(TAG, "in onActivityCreated");

		if (selectedMachine != null) {
			if (googleMap != null) {
				loadTrackData();
			} else {
				Logger.logError(TAG, "in onActivityCreated. mGoogleMap null, so activityCreatedTrack not called." + " It should get called later from onMapReady()");
				FLAG_MAP_READY_NOT_CALLED_FOR_TRACK_TAB = true;
			}
		} else {
			Logger.logError(TAG, "in onActivityCreated. mSelectedMachine null. And mGoogleMap: " + googleMap);
		}
	}

	/**
	 * Stores the map and centres on de_lat_lon at zoom 17. It then runs the load that
	 * onActivityCreated had to skip, if any.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		
		Logger.logInfo(TAG, "in onMapReady for Track. map: " + googleMap);
		this.googleMap = googleMap;
		moveCameraTo(de_lat_lon, 17);
		
		/*If onActivityCreated() ran before the map was ready, the data is loaded now*/
		if (FLAG_MAP_READY_NOT_CALLED_FOR_TRACK_TAB == true) {
			// Cleared first so the deferred load runs only once.
			FLAG_MAP_READY_NOT_CALLED_FOR_TRACK_TAB = false;

			Logger.logInfo(TAG, "in onMapReady. activityCreatedTrack() method call not happened" + " from onActivityCreated because mGoogleMap was not ready," + " so calling it now");
			loadTrackData();
		}
	}

	/**
	 * Draws one marker per machine that has a stored location for selectedDate and dayOffset,
	 * cycling through markerColors, and frames all of them. It shows "no location" when none are
	 * found and only logs when machineList is null.
	 */
	private void showLatestMachineLocations() {
		Logger.logInfo(TAG, "in showLatestLocationOfMachines");
		MachineLocation machineLocation;
		ArrayList<Marker> shownMarkerList = new ArrayList<>();
		
		Logger.logInfo(TAG, "in showLatestLocationOfMachines");
		if (machineList != null) {
			// Advances only when a marker is added. With 3 colours and 5 located machines the
			// indexes are 0,1,2,0,1. The colour array must not be empty, since % 0 throws
			// ArithmeticException.
			int markerColorIndex = 0;
			for (MachineInfo machine : machineList) {

				tractorLocDal = TractorLocationDao.getInstance(context);
				machineLocation = tractorLocDal.findByMachineDateAndType(machine, selectedDate, dayOffset);
				if (machineLocation != null) {
					LatLng latLng = new LatLng(machineLocation.getLatitude(), machineLocation.getLongitude());
					// The label uses the name stored in the location record, not the MachineInfo
					// name.
					Marker markerAdded = addCustomMarker(latLng, machineLocation.getMachineName()	+ "\n" + getLocationText(machineLocation), false, markerColors[markerColorIndex % markerColorsSize], machineLocation, machine);
					shownMarkerList.add(markerAdded);
					markerColorIndex++;
				}
			}

			if (shownMarkerList.size() > 0) {
				moveCameraForMarkers(shownMarkerList);
			} else {
				showErrorText(context.getString(R.string.no_location_info_available));
			}
		} else {
			Logger.logError(TAG, "in showLatestLocationOfMachines. mMachineList null");
		}
	}

	/**
	 * Converts the report time to 12-hour form through DateUtils.
	 */
	private static String getLocationText(MachineLocation machineLocation) {
		return DateUtils.formatTime12Hour(machineLocation.getTime());
	}

	/**
	 * Removes all markers. It logs instead of failing when the map is not ready.
	 */
	private void clearMap() {
		if (googleMap != null) {
			googleMap.clear();
		} else {
			Logger.logError(TAG, "in clearMap. mGoogleMap null");
		}
	}
	
	/**
	 * Resets the date to today and offset 1, updates the header for the newly selected machine,
	 * clears the old markers and reloads. selectedMachine must be non-null here.
	 */
	public void machineSelectedFromDrawer() {
		
		Logger.logInfo(TAG, "in machineSelectedFromDrawerTrack");

		dayOffset = 1;
		selectedDate = DateUtils.getTodayDate();

		updateDateText();
		
		// Moves to the default position at zoom 12 before the new load picks its own camera.
		moveCameraTo(de_lat_lon, 12);

		if (FLEET_SELECTED) {
			setHeaderTextPair(context.getString(R.string.fleet_label), selectedMachine.getMachineName());
		} else {
			setHeaderText(selectedMachine.getMachineName());
		}

		/*clearing previous entries*/
		resetView();
		
		loadTrackData();
	}
	
	private void goToPreviousDayAction() {
		Logger.logInfo(TAG, "in navigateLeft");

		resetView();
		
		// The guard keeps dayOffset at 1 or above, so pressing the button at 1 just redraws the
		// same view.
		if (dayOffset > 1) {
			dayOffset--;
		}
		showTrackLocation();
	}
	
	private void goToNextDayAction() {
		Logger.logInfo(TAG, "in navigateLeft");
		
		resetView();
		
		// No upper bound. When the DAO has nothing for a larger offset, showTrackLocation shows
		// "data not available".
		dayOffset++;
		showTrackLocation();
	}
	
	/**
	 * Redraws for the current dayOffset. In fleet mode it reuses showLatestMachineLocations;
	 * otherwise it draws one yellow marker for selectedMachine or shows "data not available".
	 */
	private void showTrackLocation() {
		Logger.logInfo(TAG, "in navigateLeftRightTrack");
		
		if (FLEET_SELECTED) {
			Logger.logInfo(TAG, "in navigateLeftRightTrack. in if(FLEET_SELECTED)");
			showLatestMachineLocations();
		} else {
			Logger.logInfo(TAG, "in navigateLeftRightTrack. in else of if(FLEET_SELECTED)");
			
			/*Fetching the location for the selected day from DB*/
			tractorLocDal = TractorLocationDao.getInstance(context);
			MachineLocation machineLocation = tractorLocDal.findByMachineDateAndType(selectedMachine, selectedDate, dayOffset);
			
			if (machineLocation != null) {
				
				LatLng latLngNavigated = new LatLng(machineLocation.getLatitude(), machineLocation.getLongitude());
				Logger.logInfo(TAG, "in navigateLeftRightTrack in else." + " Latitude: " + machineLocation.getLatitude() + " longi: " + machineLocation.getLongitude() + "latLngNavigatedOrdered: " + latLngNavigated);
				addCustomMarker(latLngNavigated, DateUtils.formatDateAndTime(machineLocation), false, mYellowColor, machineLocation, selectedMachine);
				setStartTimeText(machineLocation.getTime());

				/*focus to the latest marker added*/
				moveCameraTo(latLngNavigated, zoomLevel);
			} else {
				Logger.logInfo(TAG, "in onPostExecute of AsyncGetTodayLatestLocation_Navigated. locationByDay empty");
				String noLocationMessage = context.getString(R.string.data_not_available);
				showErrorText(noLocationMessage);
			}
		}				
	}

	private void toggleMapTypeAction() {
		try {
			if (googleMap != null) {
				// Alternates between hybrid and normal. The button shows the label and artwork of
				// the type the next tap will switch to.
				if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mapType = GoogleMap.MAP_TYPE_NORMAL;
					mTVMapView.setText(satelliteTypeLabel);
					mTVMapView.setBackgroundResource(R.drawable.sat_view);
					mTVMapView.setTextColor(ContextCompat.getColor(context, R.color.white));
					mTVMapView.setTextSize(13);
					
				} else {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					mapType = GoogleMap.MAP_TYPE_HYBRID;
					mTVMapView.setText(mapTypeLabel);
					mTVMapView.setBackgroundResource(R.drawable.map_view);
					mTVMapView.setTextColor(ContextCompat.getColor(context, R.color.black));
					mTVMapView.setTextSize(14);
				}
			} else {
				Logger.logError(TAG, "in toggleMapTypeTrack. mGoogleMap null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the track button. It logs a usage event, then shows stored locations when they pass
	 * the recency check and otherwise sends location query SMS. The replies are handled through
	 * the receivers and AsyncTasks.
	 */
	@SuppressWarnings("SuspiciousMethodCalls")
	private void updateClickedTrack() {
		
		resetView();
		recordTrackEvent();
		if (FLEET_SELECTED) {
			
			setHeaderTextPair(context.getString(R.string.fleet_label), context.getString(R.string.track_label));
			
			// isQ10SendRequired also sets the flag that FleetLocationLoader reads later to arm its
			// timeout.
			if (isQ10SendRequired()) {
				Logger.logInfo(TAG, "in updateClickedTrack. FLEET+TRACK. in if isQ10SMSSendRequired_Fleet_Track");
				sendQ10ToFleet();
			} else {
				Logger.logInfo(TAG, "in updateClickedTrack. FLEET+TRACK. in else isQ10SMSSendRequired_Fleet_Track");
				showLatestMachineLocations();
			}
			
		} else {
			if (selectedMachine != null) {
				setHeaderTextPair(selectedMachine.getMachineName(), context.getString(R.string.track_label));
				
				MachineLocation machineLocation;
				tractorLocDal = TractorLocationDao.getInstance(context);
				LatLng latLngNavigated;
				machineLocation = tractorLocDal.findByMachineAndDate(selectedMachine, selectedDate);
				// A report for selectedDate that passes isTimeLessThan with 120 is shown straight
				// away in red, and no SMS is sent.
				if (machineLocation != null && DateUtils.isTimeLessThan(machineLocation.getFixTime(), 120)) {
					Logger.logInfo(TAG, "in updateClickedTrack. MACHINE+TRACK. in if");
					
					latLngNavigated = new LatLng(machineLocation.getLatitude(), machineLocation.getLongitude());
					addCustomMarker(latLngNavigated, DateUtils.formatDateAndTime(machineLocation), false, mRedColor, machineLocation, selectedMachine);
					setStartTimeText(machineLocation.getTime());

					moveCameraTo(latLngNavigated, zoomLevel);
					
				} else {
					Logger.logInfo(TAG, "in updateClickedTrack. MACHINE+TRACK. in else");

					// Created before the query so MachineLocationQuery.onPostExecute can call get
					// on it.
					if (SettingsCache.q10LocationsByDevice == null) {
						SettingsCache.q10LocationsByDevice = new HashMap<String, MachineLocation>();
					}
					Intent sentIntent = new Intent("SMS_SENT_MACHINE_TRACK");

					// The sent result reaches sentReceiver, which starts MachineLocationQuery. No
					// delivery PendingIntent is passed here.
					PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);

					// If no sent result arrives, the inherited timeout calls onDone.
					startTimeout(this::onDone);

					showProgressDialog();
					SmsHelper.sendTractorLocationQuery(context, selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo(), null, sentPI, null);
				}
			} else {
				Logger.logError(TAG, "in updateClickedTrack, in else. mSelectedMachine is null");
			}
		}
	}

	/**
	 * Builds bounds around every marker's position and fits them with 100 px padding. Any
	 * exception, including a null marker in the list, is caught and printed.
	 */
	private void moveCameraForMarkers(ArrayList<Marker> shownMarkerList) {
		try {
			if (shownMarkerList != null && shownMarkerList.size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Marker marker : shownMarkerList) {
					builder.include(marker.getPosition());
				}
				int padding = 100;
				
				CameraUpdate center = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
				
				if (googleMap != null) {
					// The immediate moveCamera after the animation leaves the camera at the bounds
					// position at once.
					googleMap.animateCamera(center);
					googleMap.moveCamera(center);
				} else {
					Logger.logError(TAG, "in moveCameraForMarkerListTrack. mGoogleMap null");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centres first and then animates the zoom, so the zoom change happens around the new centre.
	 */
	private void moveCameraTo(LatLng latLng, float zoomLvl) {
		try {
			CameraUpdate center;
			center = CameraUpdateFactory.newLatLng(latLng);
			

			Logger.logInfo(TAG, "latLng: " + latLng + "\tcenter: " + center);
			
			CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLvl);

			if (googleMap != null) {
				googleMap.moveCamera(center);
				googleMap.animateCamera(zoom);
			} else {
				Logger.logError(TAG, "in moveCameraTo. mGoogleMap null");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "in moveCameraTo. Hiding toggle btn" + e.getMessage());
		}
	}

	/**
	 * Appends a usage entry tagged "T", keyed "FleetTrack" in fleet mode and by the device number
	 * otherwise. A null selectedMachine throws an NPE, which is caught here.
	 */
	private void recordTrackEvent() {
		try {
			if (FLEET_SELECTED) {
				AppUtils.appendUsageString(context, "FleetTrack", "T");
			} else {
				AppUtils.appendUsageString(context, selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo(), "T");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the layout, takes the context from the view and resolves the selected machine, then
	 * builds the UI. uiHandler must exist before initViews and any later load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.track_tab_layout, container, false);
        context = view.getContext();

        // A Machine instance in the cache is replaced by the DAO copy with the same id, since the
        // cached one may lack field values.
        selectedMachine = SettingsCache.currentTractor;
        if (selectedMachine instanceof Machine) {
			/*
			 * The cached tractor may have lost its field values,
			 * so fetch details from db and get the proper tractor.
			 */
			machineDbList = TractorDao.getInstance(context).getAllTractors();
			selectedMachine = AppUtils.findMachineById(machineDbList, selectedMachine.getMachineId());
		}

		uiHandler = new Handler();
		
		initViews(view);
		
		// Passes this fragment, as a TimeoutFragment.Callback, to the inherited confirm method.
		confirm(this);
		return view;
	}
	
	/**
	 * Unregisters all four SMS receivers, so results that arrive while paused are not handled
	 * here.
	 */
	@Override
	public void onPause() {

	    super.onPause();

		// All four calls share one try, so if one throws, the calls after it are skipped.
		try {
			context.unregisterReceiver(sentReceiver);
			context.unregisterReceiver(deliverReceiver);
			context.unregisterReceiver(fleetSentReceiver);
			context.unregisterReceiver(fleetDeliverReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the four receivers by action string. These must match the actions used to build
	 * the PendingIntents in updateClickedTrack and sendQ10ToFleet.
	 */
	@Override
	public void onResume() {

		try {
			super.onResume();
		context.registerReceiver(sentReceiver, new IntentFilter("SMS_SENT_MACHINE_TRACK"));

		context.registerReceiver(deliverReceiver, new IntentFilter("SMS_DELIVER_MACHINE_TRACK"));
		context.registerReceiver(fleetSentReceiver, new IntentFilter("SMS_SENT_FLEET_TRACK"));

		context.registerReceiver(fleetDeliverReceiver, new IntentFilter("SMS_DELIVER_FLEET_TRACK"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses selectedDate as ddMMyyyy and shows it as dd-MM-yyyy, or shows the today label when it
	 * equals today's date.
	 */
	private void updateDateText() {
		if (selectedDate == null) {
			selectedDate = DateUtils.getTodayDate();
		}

		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
			Date date = inputFormat.parse(selectedDate);
			SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            displayDate = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// selectedDate is set to a non-null value above, so this comparison cannot fail with null.
		if (selectedDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
			mTVDateTitleBar.setText(mResources.getString(R.string.today_label));

		} else {
			mTVDateTitleBar.setText(displayDate);
		}
	}

	/**
	 * Joins both parts with a colon, so "A" and "B" become "A:B".
	 */
	private void setHeaderTextPair(String textPart1, String textPart2) {
		mTVHeader.setText(textPart1 + ":" + textPart2);
	}
	
	private void setHeaderText(String text) {
		mTVHeader.setText(text);
	}

	/**
	 * Falls back to the raw time when DateUtils.formatTime12Hour returns an empty or null result.
	 */
	private void setStartTimeText(String timeText) {
		try {
			String formattedTime = DateUtils.formatTime12Hour(timeText);
			
			if (TextUtils.isEmpty(formattedTime)) {
				mTVStartTime.setText(timeText);
			} else {
				mTVStartTime.setText(formattedTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialises the Maps SDK and requests the map from the child SupportMapFragment, so
	 * onMapReady is called later.
	 */
	private void initMap() {
		try {
			MapsInitializer.initialize(context);
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map_fragment_track);
			// A missing child fragment makes requireNonNull throw, and so does a failed cast. The
			// catch below then logs the error and tries to show the map error message.
			Objects.requireNonNull(((SupportMapFragment) fragment)).getMapAsync(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logInfo(TAG, "Exception e: " + e.getMessage());
			
			String noLocationMessage = context.getString(R.string.google_map_will_not_work);
			showErrorText(noLocationMessage);
		}
	}
	
}
