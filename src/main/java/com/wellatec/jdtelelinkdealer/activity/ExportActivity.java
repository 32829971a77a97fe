/*
 * Shows every stored customer as a checkable list, lets the user pick some or all of them, and
 * writes the picked customers to a spreadsheet in the background. The customer list and the
 * selection list hold the same DeviceInfo objects, and each object's active flag mirrors whether
 * it is in the selection, so the list rows, the select/deselect labels and the row clicks all keep
 * both in step. Pressing export first checks the storage write permission, asking for it if
 * needed, and only then runs ExportTask. While the task runs, a progress dialog is shown and the
 * export button is disabled.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.connectivity.ConnectivityHelper;
import app.data.CustomerDao;
import app.model.DeviceInfo;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.ExcelExporter;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;

/**
 * Export activity, exports records of all or selected customers.
 */
public class ExportActivity extends AppCompatActivity {

	public static final String TAG = ExportActivity.class.getSimpleName();

	/**
	 * customers is loaded from the database in initViews and may be null. selectedCustomers holds
	 * the rows the user has picked and is what ExportTask exports.
	 */
	public ArrayList<DeviceInfo> customers, selectedCustomers;

	public ProgressDialog progressDialog;

	public ListView listView;

	/**
	 * Created on the UI thread in initViews and handed to the exporter, which can use it to post
	 * work back to this thread.
	 */
	public Handler handler;

	public CustomerAdapter adapter;

	public ImageView exportButton;

	/**
	 * Static and set to this activity in onCreate, so later code can cast it to Activity; anything
	 * static that reads it only works once onCreate has run.
	 */
	public static Context appContext;

	public Activity activity;

	/**
	 * Static so that the static showExportSuccess can reach it without an instance; it is assigned
	 * in initViews.
	 */
	public static TextView bottomMessageView;

	public static String getTag() {
		return TAG;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static TextView getBottomMessageView() {

		return bottomMessageView;
	}

	/**
	 * Relies on the static fields set in onCreate and initViews; if they are still null, the
	 * resulting exception is caught and logged instead of crashing.
	 */
	public static void showExportSuccess() {

		try {
			bottomMessageView.setText(appContext.getString(R.string.data_exported));
			bottomMessageView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.error(TAG, "Exception: " + ex.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_layout_dealer);

		// Must be set before initViews, which uses appContext for the DAO, the dialog and toasts.
		appContext = this;
		activity = this;
		initViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {

		// 95 is the code passed by requestStoragePermission; results for any other code are
		// ignored.
		if (requestCode == 95) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLog.debug(TAG, "WRITE_EXTERNAL_STORAGE permission was granted");
				// Permission was granted
				exportData();
			} else {
				AppLog.warning(TAG, "WRITE_EXTERNAL_STORAGE permission denied. in else in onRequestPermissionsResult. Finishing activity");
				// Permission denied
				finish();
			}
		}
	}

	public final void initViews() {

		handler = new Handler();
		// The dialog is built once here and reused by showProgressDialog and cancelProgressDialog.
		progressDialog = new ProgressDialog(new ContextThemeWrapper(appContext, R.style.Theme_AppCompat_Dialog));

		CustomerDao databaseOperation = CustomerDao.getInstance(appContext);
		customers = databaseOperation.getAllCustomers();

		TextView selectAll = (TextView) findViewById(R.id.mTvSelectAll);

		bottomMessageView = (TextView) findViewById(R.id.mTvMsgExportBottom);

		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppLog.debug(getTag(), "in onClick mTvSelectAll");

				if (customers != null) {
					// Each customer is added to selectedCustomers only if it is not already there.
					for (DeviceInfo customerBeans : customers) {
						customerBeans.setActive(true);
						if (!selectedCustomers.contains(customerBeans)) {
							selectedCustomers.add(customerBeans);
						}
						AppLog.debug(getTag(), "in onClick mTvSelectAll. " + customerBeans.isActive());
					}
					AppLog.debug(getTag(), "in onClick mTvSelectAll.get(0) " + customers.get(0).isActive());
					// A new adapter is set so that every row is redrawn and each checkbox picks up
					// the active flag just set.
					adapter = new CustomerAdapter(getAppContext(), customers);
					listView.setAdapter(adapter);
				} else {
					AppLog.warning(getTag(), "mListCustomers null");
				}
			}
		});

		TextView deselectAll = (TextView) findViewById(R.id.mTvDeselectAll);

		deselectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppLog.debug(getTag(), "in onClick mTvDeselectAll");
				if (customers != null) {
					for (DeviceInfo customerBeans : customers) {
						customerBeans.setActive(false);
					}
					// removeAll drops every customer of the list from the selection.
					selectedCustomers.removeAll(customers);
					// Redraws the rows so the checkboxes show the cleared flags.
					adapter.notifyDataSetChanged();
				} else {
					AppLog.warning(getTag(), "mListCustomers null");
				}
			}
		});

		// Assigned after the click listeners above are registered; this is fine because they only
		// read it when clicked, after initViews has finished.
		selectedCustomers = new ArrayList<DeviceInfo>();

		setTitle(getResources().getString(R.string.export_label));

		listView = (ListView) findViewById(R.id.mListViewExport);

		exportButton = (ImageView) findViewById(R.id.mIvExport);

		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Copies the database file on every press, whether or not anything is selected.
				AppUtils.copyDbFile(getAppContext());
				bottomMessageView.setText("");

				// With nothing selected, only a toast is shown; otherwise the permission check
				// leads on to the export.
				if (selectedCustomers == null || selectedCustomers.size() < 1) {
					Toast.makeText(getAppContext(), getAppContext().getString(R.string.select_customer), Toast.LENGTH_SHORT).show();
				} else {
					checkStoragePermission();
				}
				// Runs whatever the selection, so a user with no connection sees this toast as
				// well as any selection toast.
				if (!(ConnectivityHelper.isWifiOrMobileConnected(getAppContext()))) {
					Toast.makeText(getAppContext(), getAppContext().getString(R.string.data_connection_not_enabled), Toast.LENGTH_SHORT).show();
				}
			}

		});

		if (customers != null) {
			showCustomerList();
		} else {
			Toast.makeText(appContext, appContext.getString(R.string.no_customer_message), Toast.LENGTH_SHORT).show();
		}

	}

	public final void checkStoragePermission() {

		// Holds the grant status of WRITE_EXTERNAL_STORAGE; when it is granted, the export starts
		// at once with no prompt.
		int sREAD_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (sREAD_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED) {

			exportData();

		} else {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				AppLog.debug(TAG, "in checkWRITE_EXTERNAL_STORAGEPermission. in shouldShowRequestPermissionRationale");

				showPermissionRationale();

			} else {
				// No explanation needed, we can request the permission.

				AppLog.debug(TAG, "in checkWRITE_EXTERNAL_STORAGEPermission. else shouldShowRequestPermissionRationale");

				requestStoragePermission();
			}
		}
	}

	public void showCustomerList() {

		if (customers != null) {
			adapter = new CustomerAdapter(appContext, customers);
			listView.setAdapter(adapter);
		} else {
			AppLog.warning(TAG, "in showCustomerList. mListCustomers null");
		}

	}

	public final void exportData() {
		try {
			// Hides any success message from an earlier export before the new one starts.
			bottomMessageView.setVisibility(View.INVISIBLE);

			new ExportTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds each customer to a row with its name and a checkbox, and applies row taps to both the
	 * active flag and the activity's selectedCustomers.
	 */
	public class CustomerAdapter extends BaseAdapter {

		public Context context;

		public LayoutInflater inflater;

		public ArrayList<DeviceInfo> customers;

		public CustomerAdapter(Context context, ArrayList<DeviceInfo> customers) {
			this.context = context;
			this.customers = customers;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public DeviceInfo getItem(int i) {
			return customers.get(i);
		}

		@Override
		public int getCount() {
			return customers.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AppLog.debug(getTag(), "in getView");
			// Each call inflates a fresh row, so each row's click listener captures its own
			// position and checkbox.
			final View rowView = inflater.inflate(R.layout.list_row_export_dealer, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.tvCustomerName);

			textView.setText(customers.get(position).getCustomerName());
			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.mCBExport);

			if (customers.get(position).isActive()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			RelativeLayout relativeLayout = (RelativeLayout) rowView.findViewById(R.id.mRlExportListItem);

			relativeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// Example: tapping an unchecked row 2 adds customers[2] to the selection,
						// sets it active and checks the box; tapping it again finds the same
						// object in selectedCustomers and removes it by that index.
						if (!(checkBox.isChecked())) {
							selectedCustomers.add(customers.get(position));
							customers.get(position).setActive(true);
							checkBox.setChecked(true);

							adapter.notifyDataSetChanged();
						} else {
							// indexOf finds the object through equals, and remove(int) then drops
							// it by index rather than by value.
							int pos = selectedCustomers.indexOf(customers.get(position));
							AppLog.debug(getTag(), "in onCheckedChanged else. removing @position:" + pos);
							selectedCustomers.remove(pos);
							customers.get(position).setActive(false);
							checkBox.setChecked(false);

							adapter.notifyDataSetChanged();

						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			return rowView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	public class ExportTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Disabling the button stops a second export from starting while this one is running.
			exportButton.setEnabled(false);

			showProgressDialog();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				ExcelExporter excelExporter = ExcelExporter.getInstance(getAppContext());
				// Runs off the UI thread with the current selection list; the result is not
				// returned, so doInBackground always yields null.
				excelExporter.exportSelectedCustomers(handler, selectedCustomers);
			} catch (Exception ex) {
				// Exceptions, errors and other throwables are all logged and swallowed, so
				// onPostExecute still runs and restores the UI.
				AppLog.info(getTag(), "in doInBackground in AsyncExportData");
				ex.printStackTrace();
			} catch (Error err) {
				AppLog.error(getTag(), "in Error in doInBackground in AsyncExportData. Exception:" + err.getLocalizedMessage());
				err.printStackTrace();
			} catch (Throwable t) {
				AppLog.error(getTag(), "in Throwable in doInBackground in AsyncExportData. Exception:" + t.getLocalizedMessage());
				t.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			cancelProgressDialog();
			exportButton.setEnabled(true);
		}
	}

	public final void showProgressDialog() {

		AppLog.debug(TAG, "in showProgressDialog");

		try {
			// Skips the dialog if the activity is closing, since showing a dialog on a finishing
			// activity can fail.
			if (!((Activity) appContext).isFinishing()) {
				if (progressDialog != null && !progressDialog.isShowing()) {

					// Null formats hide the number and percent text, so only the message and bar
					// are shown.
					progressDialog.setProgress(0);
					progressDialog.setProgressNumberFormat(null);
					progressDialog.setProgressPercentFormat(null);
					progressDialog.setIndeterminate(false);
					progressDialog.setMessage(appContext.getString(R.string.progress_dialog_title));
					progressDialog.setProgressNumberFormat(null);
					progressDialog.setProgressPercentFormat(null);
					progressDialog.setIndeterminate(false);
					// The back key may cancel the dialog, but touching outside it does not.
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setTitle(appContext.getString(R.string.progress_dialog_title));

					progressDialog.show();

					AppLog.debug(TAG, "in showProgressDialog. mProgressDialog shown");

					progressDialog.setProgress(0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void cancelProgressDialog() {

		AppLog.debug(TAG, "in cancelProgressDialog");

		try {

			// The dialog is only cancelled while it is showing, so calling this twice does nothing
			// the second time.
			if (!((Activity) appContext).isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows a custom two-button dialog: Yes goes on to the system permission prompt, and No closes
	 * the activity without exporting.
	 */
	public final void showPermissionRationale() {

		AppLog.debug(TAG, "in showRequirePermissionPopUp");

		try {
			if (!((Activity) appContext).isFinishing()) {
				final Dialog RequirePermissionDialog;

				RequirePermissionDialog = new Dialog(appContext);

				RequirePermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				RequirePermissionDialog.setContentView(R.layout.require_permission_dialog);
				TextView t = (TextView) RequirePermissionDialog.findViewById(R.id.tv_dialog_message);
				t.setText(appContext.getString(R.string.require_external_storage_permission_text));
				RequirePermissionDialog.show();
				Button btnNo = (Button) RequirePermissionDialog.findViewById(R.id.btn_no_require_permission);
				Button btnYes = (Button) RequirePermissionDialog.findViewById(R.id.btn_yes_require_permission);

				btnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLog.debug(getTag(), "in showRequirePermissionPopUp. Dialog YES clicked");

						RequirePermissionDialog.dismiss();
						requestStoragePermission();
					}
				});

				btnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AppLog.debug(getTag(), "in showRequirePermissionPopUp. Dialog NO clicked");

						RequirePermissionDialog.dismiss();
						finish();
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.error(TAG, "Exception: " + ex.getMessage());
		}
	}

	public final void requestStoragePermission() {
		// 95 is the request code checked in onRequestPermissionsResult
		ActivityCompat.requestPermissions(activity,
			new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			},
			95);
	}
}
