package com.wellatec.jdtelelinkmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.appcompat.app.AppCompatActivity;

import app.alerts.store.AlertStore;
import app.alerts.store.EngineUtiRecordBase;
import app.alerts.store.JobTimerClearDao;
import app.alerts.store.JobTimerClearQuery;
import app.alerts.store.TractorReportDao;
import app.alert.model.AlertBase;
import app.alert.model.AlertItem;
import app.alert.model.MachineInfo;
import app.session.SettingsCache;
import app.util2.BadgeUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Notifications;

import com.wellatec.jdtelelinkmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This screen will provide the alert listing as per alert type selected on
 * alert screen.
 * 
 * @see AlertActivity alert type selection screen
 * 
 * @see MachineInfo selected machine
 */
public class AlertLogJTCActivity extends AppCompatActivity {
	/**
	 * TAG for the class {@link AlertLogJTCActivity}
	 */
	public static final String TAG = AlertLogJTCActivity.class
			.getSimpleName();

	/**
	 * TextView for header
	 */
	public TextView tvHeader;
	/**
	 * Mobile context
	 */
	public Context mContext;
	/**
	 * ListView for alerts
	 */
	public ListView mListView;
	/**
	 * Alert list - dept on table
	 */
	public ArrayList<AlertBase> mAlertList;
	/**
	 * Machine queries manager
	 */
	public TractorReportDao mTractorReportDao;
	/**
	 * EngineUtiRecordBase queries manager
	 */
	public JobTimerClearQuery mJobTimerClearQuery;
	/**
	 * TextView to show message
	 */
	public TextView messageTextView;
	/**
	 * Map for {@link EngineUtiRecordBase} list against machine id
	 */
	public SparseArrayCompat<EngineUtiRecordBase> mSparseArrayJTC;
	/**
	 * Alert type for this alert log
	 */
	public String alertType;
	/**
	 * Counter for no of alerts in which alert unseen flag will be updated
	 */
	public int mUpdatedAlertCount;
	/**
	 * Button for map
	 */
	public Button btnMap;
	/**
	 * Selected machine in which error is to be shown
	 */
	public MachineInfo machine;

	/**
	 * This enum will provide types of tasks on this screen
	 * 
	 */
	public enum TaskType {
		/**
		 * This enum will provide task type as getting alert list for machine
		 */
		GET_ALERT_LIST_FOR_MACHINE,
		/**
		 * This enum will provide task type as updating alerts seen in database
		 */
		UPDATE_ALERT_AS_SEEN_IN_DB,
		/**
		 * This enum will provide task as clearing alert list for machine and
		 * type
		 */
		CLEAR_ALERTS_FOR_MACHINE_OF_TYPE
	}

	/**
	 * Binds the view for mapping
	 */
	public final void bindViews() {
		// bind views
		tvHeader = (TextView) findViewById(R.id.tv_header_alert_detail);
		mListView = (ListView) findViewById(R.id.list_view_alert_detail);
		messageTextView = (TextView) findViewById(R.id.tv_show_msg_alert_log);
		btnMap = (Button) findViewById(R.id.btn_btm_alert_log_see_map);
		
	}

	/**
	 * This method will display the header as per type of alert
	 * 
	 * @param alertType
	 *            type of alert
	 */
	public final void showHeader(String alertType) {
		tvHeader.setText(AlertItem
				.getAlertTypeLabel(mContext, alertType));
	}

	/**
	 * This method will set JTC data
	 */
	public final void buildJtcMap() {
		ArrayList<EngineUtiRecordBase> mJobTimerClearMachineListOfMachine = null;
		// get jtc list for machine by id
		mJobTimerClearMachineListOfMachine = mJobTimerClearQuery
				.getJobTimerClears(machine);
		if ((mJobTimerClearMachineListOfMachine != null)
				&& (mJobTimerClearMachineListOfMachine.size() > 0)) {
			// The map is rebuilt only when the query returns rows. With an empty result, the map
			// from the previous build, or null, stays in place.
			mSparseArrayJTC = new SparseArrayCompat<EngineUtiRecordBase>();
			for (EngineUtiRecordBase mJobTimerClear : mJobTimerClearMachineListOfMachine) {
				mSparseArrayJTC.put(
						mJobTimerClear.getMachineId(),
						mJobTimerClear);
			}
		} else {
			Logger.logDebug(TAG, "in setJTCHashMap. mJobTimerClearMachineListOfMachine null or empty");
		}

	}

	/**
	 * After fetching the alerts.
	 */
	public final void populateAlertList() {
		try {
			// A null list is handled the same as an empty one: the "no alerts" message is shown
			// and the header is hidden.
			if ((mAlertList != null) && (mAlertList.size() > 0)) {
				Logger.logInfo(TAG,
						"in showAlertLogList. in if");
				// build JTC map for machine
				buildJtcMap();
				AlertAdapter alertAdapter = new AlertAdapter();
				mListView.setAdapter(alertAdapter);

				// update status of alerts list
				new AlertTask(TaskType.UPDATE_ALERT_AS_SEEN_IN_DB, alertType)
						.execute();
			} else {
				Logger.logInfo(TAG,
						"No alerts! in showAlertLogList. in else");
				// show message
				displayMessage(mContext
						.getString(R.string.no_alert_msg));
				// hides the header layout
				findViewById(R.id.heder_layout_included).setVisibility(View.INVISIBLE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This shows the message and hides the map button, since there is nothing to map.
	 */
	public final void displayMessage(String message) {
		messageTextView.setText(message);
		messageTextView.setVisibility(View.VISIBLE);
		btnMap.setVisibility(View.INVISIBLE);
	}

	// ////////////////////////////////////////////////////
	// Call on Create
	// ////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_log_j_t_c_layout);
		// set context
		mContext = this;

		// bind views
		bindViews();

		// /////////////////////////////////////////////////
		// set title
		// /////////////////////////////////////////////////
		setTitle(mContext.getString(R.string.active_log_label));

		// get query managers
		mTractorReportDao = AlertStore
				.getInstance(mContext);
		mJobTimerClearQuery = JobTimerClearDao
				.getInstance(mContext);

		Bundle extras = getIntent().getExtras();

		// Without extras, machine and alertType stay null, and the task still runs with those null
		// values.
		if (extras != null) {
			// get machine obj from extras
			machine = (MachineInfo) extras
					.getParcelable("KEY_SELECTED_MACHINE_ALERT");
			// If the parcel holds no machine, the machine cached in SettingsCache.previousTractor
			// is used instead.
			if (machine == null) {
				Logger.logWarning(TAG, "Tractor null from Parcel so getting statically");
				machine = SettingsCache.previousTractor;
			}
			alertType = extras
					.getString("KEY_SELECTED_ALERT_ON_ALERT_SCREEN");
			if (TextUtils.isEmpty(alertType)) {
				Logger.logWarning(TAG,
						"finishing as alert type null");
				// finish() does not stop onCreate, so the header and the alert task below still
				// run with the empty type.
				finish();
			}
			showHeader(alertType);
		}

		// ////////////////////////////////////////////////////////////////////
		// get alert information
		// ////////////////////////////////////////////////////////////////////
		new AlertTask(TaskType.GET_ALERT_LIST_FOR_MACHINE, alertType).execute();
	}

	/**
	 * This class will handle all the tasks on this screen
	 **/
	public class AlertTask extends AsyncTask<Void, Void, Object> {

		// ////////////////
		// class global
		// ////////////////
		public MachineInfo machine;
		public TaskType action;
		public String alertType;

		public AlertTask(final TaskType action, final String alertType) {
			this.action = action;
			this.alertType = alertType;
			// The machine is captured when the task is built, so later changes to the activity
			// field do not affect a task that is already running.
			machine = getMachine();

		}

		@Override
		public Object doInBackground(Void... param) {
			Object taskResult = null;
			try {
				switch (action) {
				case GET_ALERT_LIST_FOR_MACHINE:

					// /////////////////////////////////////
					// get all alerts from list
					// /////////////////////////////////////
					mAlertList = getAlertDao()
							.getTractorReportsForDate(machine, alertType);

					// This runs on a background thread and assigns mAlertList. The adapter reads
					// it only after onPostExecute, which runs on the UI thread.
					taskResult = getAlertList();
					break;

				case UPDATE_ALERT_AS_SEEN_IN_DB:
					// /////////////////////////////////////////////////////////////////
					// Update status as seen
					// /////////////////////////////////////////////////////////////////
					setUpdatedAlertCount(getAlertDao()
							.countReportsForDate(machine, getAlertType()));

					// A sim_card_tamper log also counts sim_cover_tamper reports, so both are
					// subtracted from the badge total.
					if ("sim_card_tamper"
							.equalsIgnoreCase(alertType)) {
						setUpdatedAlertCount(getUpdatedAlertCount()
								+ getAlertDao()
										.countReportsForDate(
												machine,
												"sim_cover_tamper"));
					}
					Logger.logInfo(TAG,
							"in doInBackground UPDATE_ALERT_AS_SEEN_IN_DB. mUpdatedAlertCount: "
									+ getUpdatedAlertCount());
					taskResult = getUpdatedAlertCount();
					break;

				case CLEAR_ALERTS_FOR_MACHINE_OF_TYPE:
					Logger.logInfo(TAG,
							"in doInBackground CLEAR_ALERTS_FOR_MACHINE_OF_TYPE");
					// run delete method.
					taskResult = getAlertDao().deduplicate(getAlertList());

					break;
				}

			} catch (Exception e) {
				Logger.logError(TAG,
						"in Exception in AsyncGetData-doInBackground");
				e.printStackTrace();
			}
			return taskResult;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			switch (action) {
			case GET_ALERT_LIST_FOR_MACHINE:
				showAlertListStatic();
				break;

			case UPDATE_ALERT_AS_SEEN_IN_DB:
				// Update Alert count
				setUpdatedAlertCount((Integer) result);
				Logger.logInfo(TAG,
						"in onPostExecute UPDATE_ALERT_AS_SEEN_IN_DB");
				// Notification and badge counts are changed only after the list has been shown and
				// the seen count has been computed.
				updateAlertCountStatic(getUpdatedAlertCount());
				break;

			case CLEAR_ALERTS_FOR_MACHINE_OF_TYPE:
				Logger.logInfo(TAG,
						"in onPostExecute CLEAR_ALERTS_FOR_MACHINE_OF_TYPE");
				// The message is chosen from the list held in the activity; deduplicate's return
				// value is not consulted here.
				if ((getAlertList() == null)
						|| (getAlertList().size() <= 0)) {
					displayMessage(getContext().getString(R.string.alerts_cleared));
				} else {
					Logger.logWarning(TAG,
							"in onPostExecute CLEAR_ALERTS_FOR_MACHINE_OF_TYPE. in mAlertMachineListForMachineByType.size() > 0");
					showAlertListStatic();
				}
				break;
			}

		}
	}

	private ArrayList getAlertList() {
		return mAlertList;
	}

	private void showAlertListStatic() {
		populateAlertList();
	}

	private MachineInfo getMachine() {
		return machine;
	}

	private TractorReportDao getAlertDao() {
		return mTractorReportDao;
	}

	private String getAlertType() {
		return alertType;
	}

	private void setUpdatedAlertCount(int alertCount) {
		mUpdatedAlertCount = alertCount;
	}

	private int getUpdatedAlertCount() {
		return mUpdatedAlertCount;
	}

	/**
	 * Adapter will handle data rows to show in listview
	 * 
	 */
	public class AlertAdapter extends BaseAdapter {

		public LayoutInflater layoutInflater;
		public TextView tvSRNo, tvDate, tvAlertStatus, tvHourMeter, tvTime;

		/**
		 * Format description: {@link SimpleDateFormat}
		 * <p>
		 * parse format is in ddMMyyyy{@link SimpleDateFormat}
		 */
		public SimpleDateFormat parseFormat = new SimpleDateFormat("ddMMyyyy",
				Locale.getDefault());

		/**
		 * Format description: {@link SimpleDateFormat}
		 * <p>
		 * displayFormat is in dd-MM-yyyy {@link SimpleDateFormat}
		 */
		public SimpleDateFormat displayFormat = new SimpleDateFormat(
				"dd-MM-yyyy", Locale.getDefault());

		AlertAdapter() {
			// initialize layout inflator
			layoutInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			// getAlertList() is never null here, because this adapter is only created after a
			// non-empty check.
			return getAlertList().size();

		}

		/**
		 * Gets the item of position arguments.
		 * 
		 * @param position
		 *            item position
		 * @return object of {@link AlertBase}
		 */
		@Override
		public AlertBase getItem(int position) {
			return (AlertBase) getAlertList().get(position);
		}

		/**
		 * Gets the item id of position
		 * 
		 * @param position
		 *            position of item
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Get the view of position.
		 * 
		 * @param position
		 *            position of object
		 * @return view to show
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			// get object of alertbase
			AlertBase alertBase = getItem(position);
			// An alert whose seen flag is "0" is treated as unseen and gets the highlighted row
			// layout. Any other value, including null, gets the normal layout.
			if (String.valueOf(0).equalsIgnoreCase(alertBase.getSeenStatus())) {
				Logger.logInfo(TAG,
						"in if unseen event");
				itemView = layoutInflater
						.inflate(R.layout.alert_log_list_row_silver,
								getListView(), false);
			} else {
				Logger.logInfo(TAG,
						"in else unseen event");
				itemView = layoutInflater.inflate(R.layout.alert_log_list_row,
						getListView(), false);
			}
			
			// get textfields
			tvSRNo = (TextView) itemView.findViewById(R.id.tv_sr_no);
			tvDate = (TextView) itemView.findViewById(R.id.tv_date);
			tvTime = (TextView) itemView.findViewById(R.id.tv_time);
			tvHourMeter = (TextView) itemView.findViewById(R.id.tv_hour_meter);
			tvAlertStatus = (TextView) itemView
					.findViewById(R.id.tv_alert_status);

			// format date
			String formattedDateString = null;
			try {
				Date date = parseFormat.parse(alertBase.getAlertDate());
				formattedDateString = displayFormat.format(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the date does not parse as ddMMyyyy, the raw stored string is shown instead.
			if (TextUtils.isEmpty(formattedDateString)) {
				tvDate.setText((alertBase.getAlertDate()));
			} else {
				tvDate.setText(formattedDateString);
			}

			// TODO: check for proper date and time format
			String formattedTime = null;
			try {
				formattedTime = DateUtils
						.formatTime12Hour(alertBase.getAlertTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Row numbers start at 1.
			tvSRNo.setText(String.valueOf(position + 1));
			// If formatting fails, formattedTime stays null and the time cell shows as empty.
			tvTime.setText(formattedTime);
			Logger.logInfo(TAG,
					"in getView(). HourMeterValue: " + alertBase.getHourMeter());
			// Float.parseFloat throws on a null or non-numeric hour meter, and nothing here
			// catches it, so one bad row fails the whole list. The "%.1f" pattern rounds to one
			// decimal, so "12.345" shows as 12.3.
			tvHourMeter.setText(String.format(Locale.getDefault(),
					"%.1f", Float.parseFloat(alertBase.getHourMeter())));

			String clearedAtVal = null;
			EngineUtiRecordBase jobTimerClear = null;
			if (mSparseArrayJTC != null) {
				// At most one EngineUtiRecordBase is kept per machine id. When several share an id, the
				// last one put into the map is the one used.
				jobTimerClear = (EngineUtiRecordBase) mSparseArrayJTC
				.get(alertBase.getMachineId());
				if (jobTimerClear != null) {
					clearedAtVal = jobTimerClear
							.getNote();
				} else {
					Logger.logDebug(TAG,
							"in getView. clearedAtVal null/empty");
				}

			} else {
				Logger.logDebug(TAG,
						"in getView. mSparseArrayJTC null/empty");
			}
			
			if ((clearedAtVal != null) && (!TextUtils.isEmpty(clearedAtVal))) {

				// TODO: work on dynamic conversion if we get
				// input with different decimal value or no decimal value
				try {

					Float fVal = Float.parseFloat(clearedAtVal);

					// The stored value carries one implied decimal digit, so dividing by 10 gives
					// the display value; for example "1234" becomes 123.4.
					fVal = fVal / 10;

					tvAlertStatus.setText(String.format(Locale.getDefault(), "%.1f", fVal));
				} catch (Exception e) {
					// This fallback runs only when the value does not parse as a float. It
					// overwrites the second-to-last character with a decimal point rather than
					// inserting one, so "12a4" becomes "12.4". A value shorter than two characters
					// throws, and the status is then left blank.
					e.printStackTrace();
					Logger.logWarning(TAG, e.getLocalizedMessage());
					try {
						StringBuilder sb = new StringBuilder(clearedAtVal);
						sb.setCharAt((clearedAtVal.length() - 2), '.');

						tvAlertStatus.setText(sb);
					} catch (Exception e2) {
						e2.printStackTrace();
						Logger.logWarning(TAG,
								e2.getLocalizedMessage());
					}
				}

			} else {
				Logger.logDebug(TAG,
						"in getView. clearedAtVal null/empty");
			}

			return itemView;
		}
	}

	/**
	 * This method will update the alert count when alerts list is shown
	 * 
	 * @param alertCount
	 *            count of alerts
	 */
	public final void handleAlertCount(int alertCount) {

		int globalNotificationCount = Notifications
				.getNotificationCount(mContext);

		Logger.logInfo(TAG,
				"in handleAlertCount_NOTI_BADGE. updatedAlertCount:"
						+ alertCount + "\t\tglobalNotiCount:"
						+ globalNotificationCount);

		// /////////////////////////////////////////////////////////////////
		// now need to minus updated alert count from global count
		// /////////////////////////////////////////////////////////////////
		int remainingNotiCount = globalNotificationCount - alertCount;

		Logger.logInfo(TAG,
				"in handleAlertCount_NOTI_BADGE. remainingNotiCount"
						+ remainingNotiCount);

		// ///////////////////////////////////////////////////////////////
		// if remaining noti count > 0, then show in notification and in
		// icon.
		// ///////////////////////////////////////////////////////////////
		if (remainingNotiCount > 0) {
			// build message
			String msg = remainingNotiCount + " "
					+ mContext.getString(R.string.notification_msg);

			String title = mContext.getString(R.string.alert_received_title);

			// set count of global notification
			Notifications.setNotificationCount(mContext, remainingNotiCount);

			// UPDATING NOTIFICATION
			Intent ongoing = new Intent(mContext, AlertActivity.class);

			ongoing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ongoing.setAction("com_jd_activity.ACTION_ALERT_RECEIVED");
			ongoing.putExtra("KEY_IS_STARTED_FROM_NOTIFICATION",
					true);

			// machine with latest alert
			SettingsCache.selectedTractor = machine;

			Notifications
					.postOngoingNotification(mContext, 999, null, title, msg, false,
							true, ongoing, remainingNotiCount,
							false,
							false, false);

			BadgeUtils.setBadgeCount(mContext, remainingNotiCount);

			// sets flag for showing badge over app icon
			BadgeUtils.setBadgeCount(mContext, remainingNotiCount);
		}
		// ///////////////////////////////////////////////////////////
		// Remaining notification is = 0
		// ///////////////////////////////////////////////////////////
		else if (remainingNotiCount == 0) {
			// set count of global notification
			Notifications.setNotificationCount(mContext, 0);
			// cancel alert notification
			Notifications.cancelNotification(mContext, 999);

			// ///////////////////////////////////////////////
			// Set alert count to 0
			// ///////////////////////////////////////////////
			BadgeUtils.setBadgeCount(mContext, 0);

			// ///////////////////////////////////
			// removes the badge from app icon
			// ///////////////////////////////////
			BadgeUtils.clearBadge(mContext);

		} else {
			Logger.logWarning(
					TAG,
					"in else. remainingNotiCount in minus. less than 0");
			// set count of global notification
			Notifications.setNotificationCount(mContext, 0);
			// cancel alert notification
			Notifications.cancelNotification(mContext, 999);
			Logger.logWarning(
					TAG,
					"in handleAlertCount_NOTI_BADGE. Remaining notification count is < 0 - "
							+ remainingNotiCount + "  Setting 0 in prefs");
			// Set alert count to 0
			BadgeUtils.setBadgeCount(mContext, 0);
			BadgeUtils.clearBadge(mContext);
		}
	}

	private void updateAlertCountStatic(final int alertCount) {
		// update notification and badge counts
		handleAlertCount(alertCount);
	}

	private Context getContext() {
		return mContext;
	}

	private ListView getListView() {
		return mListView;
	}

}
