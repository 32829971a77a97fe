/*
 * Lets the user tick machines from a list and exports each chosen machine's alerts, engine
 * utilization, work reports and acreage data into one Excel .xls workbook per machine, covering a
 * range of usage dates, then offers the files through a send-multiple share intent. The export
 * button first checks the storage write permission, which may involve a rationale dialog and a
 * request with code 95, and only then starts a background task. That task clears the URI list and
 * writes or appends each workbook with Apache POI. When it finishes, it hands the collected URIs
 * to the share step, which also schedules a move of the files into an Exported folder two minutes
 * later. The selection lives in selectedMachines and is shared by the list adapter, the select and
 * deselect handlers and the export loop, and the cell styles are cached in fields that are reset
 * for each workbook.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.wellatec.jdtelelinkmobile.R;

import app.alert.model.AlertItem;
import app.alert.model.MachineInfo;
import app.connectivity.ConnectivityHelper;
import app.alerts.store.AcreageReportSqlDao;
import app.alerts.store.AlertStore;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.TractorDao;
import app.alerts.store.WorkReportStore;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.ReportExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExportActivity extends AppCompatActivity {
	public static final String TAG = ExportActivity.class.getSimpleName();
	public Context context;
	public TextView messageView;
	/**
	 * Full machine list loaded from TractorDao; MachineAdapter keeps a reference to the list
	 * object it was given, so flag changes made through the adapter and through the select
	 * handlers act on the same MachineInfo objects when the lists match.
	 */
	public ArrayList<MachineInfo> machines;
	/**
	 * Machines picked for export, in the order they were picked; exportSelectedTractors walks this
	 * list, so that order is the order in which files are written and added to exportedUris.
	 */
	public ArrayList<MachineInfo> selectedMachines;
	public ImageView exportIcon;
	public ListView machineListView;
	public TractorDao machineManager;
	public ProgressDialog progressDialog;
	public Activity activity;
	/**
	 * Share URIs of the files written in the current export; filled by exportSelectedTractors on
	 * the background thread, then read on the UI thread by shareFiles and later by
	 * moveFilesToExported.
	 */
	public ArrayList<Uri> exportedUris = new ArrayList<Uri>();
	public Handler handler;
	/**
	 * Assigned true only at the end of the export loop, once every selected machine is done
	 * without an exception reaching the outer catch; onPostExecute reads it to show the message
	 * view.
	 */
	public boolean exportDone;
	/**
	 * Green and yellow styles and their fonts are built lazily from the current workbook by
	 * getGreenStyle and getYellowStyle, and set back to null after each machine's file is written,
	 * because a POI cell style or font created by one workbook cannot be applied to cells of
	 * another.
	 */
	public CellStyle greenStyle;
	public Font greenFont;
	public CellStyle yellowStyle;
	public Font yellowFont;
	/**
	 * Static, unlike the other cached styles, yet it is cleared after each machine in the same way
	 * and rebuilt by getDataStyle for the next workbook.
	 */
	public static CellStyle plainCellStyle;
	public MachineAdapter adapter;
	/**
	 * Per-date values read by writeAcreageSheet: the string map fills the cumulative acreage cell
	 * and the double map fills the daily acreage cell, both keyed by the same date strings that
	 * AppUtils.getUsageDates returns.
	 */
	public static HashMap<String, String> dateStringValues = new HashMap<>();
	public static HashMap<String, Double> dateDoubleValues = new HashMap<>();

	public String cumulativeAcreLabel;
	public String dailyAcreLabel;
	public String timeLabel;
	public String srNoLabel;
	public String engOnOffLabel;
	public String homeMeterLabel;
	public String startTimeLabel;
	public String stopTimeLabel;
	public String areaLabel;
	public String clockHoursLabel;
	public String engineHoursLabel;
	public String rpmBandLabel;
	public String dailyLabel;
	public String cumulativeLabel;
	public String alertTypeLabel;
	public String statusLabel;
	public String dataNotPresentLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_layout);
		// context and activity must be set before initViews, because it builds the progress
		// dialog, the DAO and the adapter from context.
		context = this;
		activity = this;
		handler = new Handler();
		initViews();
		// Reloads the list that initViews already read and replaces the field; the adapter built
		// in initViews keeps its own reference to the earlier list.
		machines = machineManager.getAllTractors();
		// Labels are read once here and later used as header texts by the sheet writers on the
		// background thread, so they are in place before any export can start.
		cumulativeAcreLabel = context.getString(R.string.cumu_acre);
		dailyAcreLabel = context.getString(R.string.acre_for_d_day);
		timeLabel = context.getString(R.string.time_label);
		srNoLabel = context.getString(R.string.sr_no);
		engOnOffLabel = context.getString(R.string.eng_on_off);
		homeMeterLabel = context.getString(R.string.home_meter_value);
		context.getString(R.string.threshing_hours);
		startTimeLabel = context.getString(R.string.start_time);
		// Unlike the other labels, this header is fixed text and is not read from resources.
		stopTimeLabel = "Stop Time";
		areaLabel = context.getString(R.string.area_label);
		clockHoursLabel = context.getString(R.string.clock_hours);
		engineHoursLabel = context.getString(R.string.engine_hr_label);
		rpmBandLabel = context.getString(R.string.rpm_band);
		dailyLabel = context.getString(R.string.daily_label);
		cumulativeLabel = context.getString(R.string.cumulative_label);
		alertTypeLabel = context.getString(R.string.alert_type);
		statusLabel = context.getString(R.string.status_label);
		dataNotPresentLabel = context.getString(R.string.data_not_present);
	}

	/**
	 * Binds the views, creates the selection list, progress dialog and DAO, loads and shows the
	 * machines, and wires the Select All, Deselect All and Export click handlers.
	 */
	public final void initViews() {
		selectedMachines = new ArrayList<MachineInfo>();
		progressDialog = new ProgressDialog(new ContextThemeWrapper(context,
				R.style.Theme_AppCompat_Dialog));
		machineManager = TractorDao.getInstance(context);
		machines = machineManager.getAllTractors();
		messageView = (TextView) findViewById(R.id.mTvMsgExportBottom);
		machineListView = (ListView) findViewById(R.id.mListViewExportTractor);
		exportIcon = (ImageView) findViewById(R.id.mIvExport);
		TextView selectAllMachines = (TextView) findViewById(R.id.mTvSelectAllTractor);
		TextView DeselectAllMachines = (TextView) findViewById(R.id.mTvDeselectAllTractor);

		this.setTitle(getResources().getString(R.string.export_label));
		showMachineList();

		// Flags every machine and adds it to the selection, then builds a new adapter so every row
		// is re-created with its check box following isActive().
		selectAllMachines.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logInfo(TAG, "in onClick mTvSelectAllTractor");
				if (machines != null) {
					for (MachineInfo machineInfo : machines) {
						machineInfo.setEnabled(true);
						// Machines already in the list are skipped, so Select All after manual
						// picks leaves no duplicates in selectedMachines.
						if (!selectedMachines.contains(machineInfo)) {
							selectedMachines.add(machineInfo);
						}
						Logger.logInfo(TAG,
								"in onClick mTvSelectAllTractor. "
										+ machineInfo.isActive());
					}
					Logger.logInfo(
							TAG,
							"in onClick mTvSelectAllTractor.get(0) "
									+ machines.get(0).isActive());
					adapter = new MachineAdapter(context, machines);
					machineListView.setAdapter(adapter);

				} else {
					Logger.logWarning(TAG, "mListTractors null");
				}

			}
		});

		// Clears the flag on every machine, drops them all from the selection and redraws the rows
		// of the existing adapter.
		DeselectAllMachines.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logInfo(TAG, "in onClick mTvDeselectAllTractor");
				if (machines != null) {
					for (MachineInfo tractorInfo : machines) {
						tractorInfo.setEnabled(false);
					}
					// removeAll removes every machine of the list from the selection.
					selectedMachines.removeAll(machines);
					adapter.notifyDataSetChanged();
				} else {
					Logger.logWarning(TAG, "mListTractors null");
				}

			}
		});

		exportIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfo(TAG, "in mIvExport click. Export button clicked");
				messageView.setText("");
				// With nothing selected only a toast is shown; otherwise the permission check
				// decides whether the export starts now, after the rationale dialog, or after the
				// system prompt.
				if (selectedMachines == null || selectedMachines.size() < 1) {
					Toast.makeText(
							context,
							context.getString(R.string.select_machines_to_export),
							Toast.LENGTH_SHORT).show();
				} else {
					checkStoragePermission();
				}

				// This toast is shown independently of the export branch, so it can appear
				// together with the no-selection toast or while the export runs.
				if (ConnectivityHelper.isWifiOrMobileConnected(context) == false) {
					Toast.makeText(context,
							context.getString(R.string.data_connection_not_enabled),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Checks if the app may write to external storage. If the permission is
	 * already granted, the export starts. If a rationale should be shown, a
	 * dialog explains why the permission is required. Otherwise the OS
	 * permission request is shown.
	 */
	public final void checkStoragePermission() {
		Logger.logInfo(TAG, "in checkStoragePermission");
		if (ContextCompat
				.checkSelfPermission(context,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startExport();
		} else {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(activity,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Logger.logInfo(
						TAG,
						"in checkWRITE_EXTERNAL_STORAGEPermission. in shouldShowRequestPermissionRationale");
				showPermissionDialog();
			} else {
				Logger.logInfo(
						TAG,
						"in checkWRITE_EXTERNAL_STORAGEPermission. else shouldShowRequestPermissionRationale");
				requestStoragePermission();
			}
		}
	}

	/**
	 * Request the storage permission for access to device storage
	 */
	public final void requestStoragePermission() {
		// Code 95 is the value onRequestPermissionsResult matches; a result with any other code is
		// ignored there.
		ActivityCompat.requestPermissions(activity,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				95);
	}

	/**
	 * Show require permission dialog with appropriate text. One button sends
	 * the permission request to the OS, the other closes the dialog and
	 * finishes the activity.
	 */
	public final void showPermissionDialog() {
		Logger.logInfo(TAG, "in showRequirePermissionPopUp");
		try {
			// The dialog is only built while the activity is not finishing, since showing a window
			// for a finishing activity can fail; any exception while building it is printed and
			// swallowed.
			if (!((Activity) context).isFinishing()) {
				Logger.logInfo(TAG,
						"in showRequirePermissionPopUp. showing dialog");
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.require_permission_dialog);
				TextView dialogMessage = (TextView) dialog
						.findViewById(R.id.tv_dialog_message);
				dialogMessage
						.setText(context
								.getString(R.string.require_external_storage_permission_text));

				dialog.show();

				final Button noButton = (Button) dialog
						.findViewById(R.id.btn_no_require_permission);
				Button yesButton = (Button) dialog
						.findViewById(R.id.btn_yes_require_permission);
				noButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logInfo(TAG,
								"in showRequirePermissionPopUp. Dialog YES clicked");
						dialog.dismiss();
						requestStoragePermission();
					}
				});

				yesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logInfo(TAG,
								"in showRequirePermissionPopUp. Dialog NO clicked");
						dialog.dismiss();
						finish();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the first result is checked because exactly one permission is requested; an empty
		// result array, which the platform delivers when the request is interrupted, is handled
		// like a denial and finishes the activity.
		if (requestCode == 95) {
			// Received permission result for storage permission.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Check if the only required permission has been granted
				Logger.logInfo(TAG,
						"WRITE_EXTERNAL_STORAGE permission was granted");
				startExport();
			} else {
				Logger.logWarning(
						TAG,
						"WRITE_EXTERNAL_STORAGE permission denied. in else in onRequestPermissionsResult. Finishing activity");
				// Permission denied, so the activity is finished
				finish();
			}
		}
	}

	public final void startExport() {
		Logger.logInfo(TAG, "in continueStorage");
		try {
			// The result message is hidden while a new export runs; onPostExecute and shareFiles
			// make it visible again.
			messageView.setVisibility(View.INVISIBLE);
			// A new task object is created on each call because an AsyncTask instance can be
			// executed only once.
			new AsyncExportTask().execute();

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Exception in exportSelectedTractors: "
					+ e.getLocalizedMessage());
		}
	}

	public void showMachineList() {
		// A null list leaves the list view without an adapter and shows the no-machines toast; an
		// empty but non-null list gets an adapter with zero rows and no toast.
		if (machines != null) {
			adapter = new MachineAdapter(context, machines);
			machineListView.setAdapter(adapter);
		} else {
			Logger.logWarning(TAG,
					"in showMachineLists. mListCombines null");
		}
		if (machines == null) {
			Logger.logWarning(TAG,
					"in showMachineLists. both empty so toasting error message");
			Toast.makeText(context,
					context.getString(R.string.no_machine_message),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Row adapter over the machine list; each row shows the machine name and a check box, and a
	 * tap on the row toggles that machine in selectedMachines.
	 */
	public class MachineAdapter extends BaseAdapter {
		public Context context;
		public ArrayList<MachineInfo> machines;
		public LayoutInflater inflater;

		public MachineAdapter(Context c, ArrayList<MachineInfo> machines) {
			super();
			context = c;
			this.machines = machines;
			this.inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public MachineInfo getItem(int position) {
			return machines.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public int getCount() {
			return machines.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Logger.logInfo(TAG, "in getView");
			RelativeLayout listItem;
			View convertViewL = convertView;
			// A fresh row is inflated on every call and convertView is not reused, so no listener
			// or check state from a recycled row carries over into this one.
			convertViewL = inflater.inflate(R.layout.list_row_export, parent,
					false);
			TextView machineName = (TextView) convertViewL
					.findViewById(R.id.tvMachineName);
			machineName.setText(machines.get(position)
					.getMachineName());

			final CheckBox checkBox = (CheckBox) convertViewL
					.findViewById(R.id.mCBExport);
			if (machines.get(position).isActive()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			listItem = (RelativeLayout) convertViewL
					.findViewById(R.id.mRlExportListItem);
			listItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The check box decides the toggle: a checked row is removed from
						// selectedMachines by its index, an unchecked one is appended, and the
						// machine flag and the box are updated to match before the list is
						// redrawn.
						if (checkBox.isChecked()) {
							int indexAt = selectedMachines.indexOf(machines
									.get(position));
							Logger.logInfo(TAG,
									"in onCheckedChanged else. removing @position:"
											+ indexAt);
							selectedMachines.remove(indexAt);
							machines.get(position).setEnabled(false);
							checkBox.setChecked(false);
							adapter.notifyDataSetChanged();
						} else {
							selectedMachines.add(machines.get(position));
							machines.get(position).setEnabled(true);
							checkBox.setChecked(true);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						// Exceptions in the toggle are printed and swallowed; a failure before the
						// flag and box are updated leaves the row as it was drawn.
						e.printStackTrace();
					}
				}
			});

			return convertViewL;
		}
	}

	/**
	 * export selected machines data into file
	 */
	public final boolean exportSelectedTractors() {

		// Runs on the background thread. For each selected machine it picks the target .xls path,
		// then either opens the existing workbook to append to it or creates a new one with four
		// sheets. It fills each sheet from its own store, writes the file, renames it to carry the
		// date range and records a share URI. It returns true only when every machine is done; an
		// exception that escapes the per-sheet blocks ends the loop and returns false, leaving the
		// URIs of earlier machines in exportedUris.
		Logger.logInfo(TAG, "in exportSelectedTractors");
		HSSFWorkbook workbook;
		HSSFSheet alertSheet;
		HSSFSheet engineUseSheet;
		HSSFSheet workReportSheet;
		HSSFSheet acreageSheet;
		Object alertTypesMap = AlertItem.DEFAULT_VALUE;
		
		// dates drives every sheet writer and the file name: each date gets its own block in every
		// sheet, and dates[0] and the last entry become the file name suffix.
		String dates[] = AppUtils.getUsageDates();
		
			try{
			for (MachineInfo currentMachineInMaps : selectedMachines) {
				// When ReportExporter finds a file already exported for this machine, that name is
				// used and the workbook is appended to; otherwise the path is the export directory
				// path plus the machine name and .xls.
				String existingFileName = ReportExporter
						.findExportFileName(currentMachineInMaps
						.getMachineName());
				String fileDeleteExportNamePath = "";
				if (existingFileName == null) {
					Logger.logDebug(TAG,
							"in exportSelectedTractors. in if existingName == null");
					// The path is joined with no separator added here, so the file lands inside
					// the export directory only if getExportDirPath returns a path ending with
					// one.
					fileDeleteExportNamePath = ReportExporter
							.getExportDirPath()
							+ currentMachineInMaps
							.getMachineName()
							+ ".xls";
				} else {
					Logger.logDebug(
							TAG,
							"in exportSelectedTractors. in else of existingName == null");
					fileDeleteExportNamePath = ReportExporter
							.getExportDirPath() + existingFileName;
				}

				Logger.logDebug(TAG,
						"in exportSelectedTractors. fileDeleteExportNamePath: "
								+ fileDeleteExportNamePath);
				File fileDeleteExport = new File(fileDeleteExportNamePath);
				boolean fileExists = false;
				// Three cases: a found name with an existing file means append; an existing file
				// at the default name that ReportExporter did not find is deleted and recreated
				// empty; anything else only makes sure the directory and an empty file exist.
				if (fileDeleteExport.exists() && existingFileName != null) {
					Logger.logDebug(TAG,
							"in exportSelectedTractors. in if. fileExists made true");
					fileExists = true;
				} else if (fileDeleteExport.exists() && existingFileName == null) {
					Logger.logWarning(
							TAG,
							"in exportSelectedTractors. in second if. fileExists but not proper. So deleting first");
					boolean deleteFile = fileDeleteExport.delete();
					Logger.logDebug(TAG,
							"in exportSelectedTractors. deleteFile: "
									+ deleteFile);

					// mkdirs and createNewFile run inside the log calls, so removing these log
					// lines would also remove the directory and file creation.
					Logger.logDebug(
							TAG,
							"in exportSelectedTractors. in else. fileDeleteExport.getParentFile().mkdirs(): "
									+ fileDeleteExport.getParentFile().mkdirs());
					Logger.logDebug(TAG,
							"in exportSelectedTractors. fileDeleteExport.createNewFile(): "
									+ fileDeleteExport.createNewFile());

				} else {
					Logger.logDebug(
							TAG,
							"in exportSelectedTractors. in else. fileDeleteExport.getParentFile().mkdirs(): "
									+ fileDeleteExport.getParentFile().mkdirs());
					Logger.logDebug(TAG,
							"in exportSelectedTractors. fileDeleteExport.createNewFile(): "
									+ fileDeleteExport.createNewFile());
				}
				Logger.logDebug(TAG,
						"in exportSelectedTractors. fileDeleteExport.getPath(): "
								+ fileDeleteExport.getPath());

				if (fileExists) {
					Logger.logDebug(TAG,
							"in exportSelectedTractors. in if(fileExists)");
					// Append mode: the existing file is parsed and its four sheets are looked up
					// by name, so these names must match the ones passed to createSheet below.
					try {
						FileInputStream excelFile = new FileInputStream(
								fileDeleteExport);
						workbook = new HSSFWorkbook(excelFile);
						alertSheet = workbook
								.getSheet("Alerts");
						engineUseSheet = workbook
								.getSheet("Engine Utilization");
						workReportSheet = workbook
								.getSheet("Work Report");
						acreageSheet = workbook
								.getSheet("Acreage Report");
					} catch (Exception e) {
						// If the file cannot be parsed as a workbook, it is deleted and recreated
						// and a fresh four-sheet workbook replaces it, but fileExists stays true,
						// so the file still gets the single-date name.
						e.printStackTrace();
						Logger.logError(TAG,
								"Exception in exportSelectedTractors "
										+ e.getMessage());
						boolean deleteFile = fileDeleteExport.delete();
						Logger.logDebug(TAG,
								"in exportSelectedTractors. deleteFile: "
										+ deleteFile);
						Logger.logDebug(
								TAG,
								"in exportSelectedTractors. in else. fileDeleteExport.getParentFile().mkdirs(): "
										+ fileDeleteExport.getParentFile()
												.mkdirs());
						Logger.logDebug(TAG,
								"in exportSelectedTractors. fileDeleteExport.createNewFile(): "
										+ fileDeleteExport.createNewFile());

						workbook = new HSSFWorkbook();
						alertSheet = workbook
								.createSheet("Alerts");
						engineUseSheet = workbook
								.createSheet("Engine Utilization");
						workReportSheet = workbook
								.createSheet("Work Report");
						acreageSheet = workbook
								.createSheet("Acreage Report");

					}

				} else {
					Logger.logDebug(TAG,
							"in exportSelectedTractors. in else of if(fileExists)");
					workbook = new HSSFWorkbook();
					alertSheet = workbook
							.createSheet("Alerts");
					engineUseSheet = workbook
							.createSheet("Engine Utilization");
					workReportSheet = workbook
							.createSheet("Work Report");
					acreageSheet = workbook
							.createSheet("Acreage Report");
				}
				// Each sheet is filled inside its own try that also catches Throwable, so a
				// failing store or writer leaves only that sheet partly or fully empty while the
				// other three sheets and the file write still go ahead.
				try {
					// Maps each alert type key to its localized label; AlertStore receives this
					// map along with the machine and the dates.
					HashMap<String, String> alertTypesLabelMap = new HashMap<String, String>();
					for (String dateKey : AlertItem.alertTypes) {
						alertTypesLabelMap.put(dateKey,
								AlertItem.getAlertTypeLabel(context,
										dateKey));
					}
					// Like the other stores below, it returns rows keyed by date string; a date
					// missing from the map makes the writer add its data-not-present row.
					HashMap<String, String[][]> alertDataMap = AlertStore
							.getInstance(context).getAlertsByDate(
									currentMachineInMaps,
									alertTypesLabelMap, dates);
					writeAlertSheet(workbook, alertSheet, alertDataMap, dates);
					
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logError(TAG, "Exception for Alerts: "
							+ e.getMessage());
				} catch (Throwable e) {
					e.printStackTrace();
					Logger.logError(TAG,
							"Throwable in exportSelectedTractors: "
									+ e.getLocalizedMessage());
				}
				
				try {
					HashMap<String, String[][]> allDate = EngineUtiReportDao
							.getInstance(context).getRpmBandsByDate(
									currentMachineInMaps, dates);
					writeEngineUtilizationSheet(workbook, engineUseSheet,
							allDate, dates);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logError(TAG, "Exception for Alerts: "
							+ e.getMessage());
				} catch (Throwable e) {
					e.printStackTrace();
					Logger.logError(TAG,
							"Throwable in exportSelectedTractors: "
									+ e.getLocalizedMessage());
				}

				try {
					HashMap<String, String[][]> workReportData = WorkReportStore
							.getInstance(context)
							.getWorkReportsByDate(currentMachineInMaps, dates);
					writeWorkReportSheet(workbook, workReportSheet,
							workReportData, dates);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logError(TAG, "Exception for Alerts: "
							+ e.getMessage());
				} catch (Throwable e) {
					e.printStackTrace();
					Logger.logError(TAG,
							"Throwable in exportSelectedTractors: "
									+ e.getMessage());
				}

				try {
					HashMap<String, String[][]> acreReportMAp = AcreageReportSqlDao
							.getInstance(context).getExportRows(
									currentMachineInMaps, dates);
					writeAcreageSheet(workbook, acreageSheet,
							acreReportMAp, dates);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logError(TAG, "Exception for Alerts: "
							+ e.getMessage());
				} catch (Throwable e) {
					e.printStackTrace();
					Logger.logError(TAG,
							"Throwable in exportSelectedTractors: "
									+ e.getLocalizedMessage());
				}
				// The workbook is written to the current path first and only then renamed, so the
				// rename moves the complete file.
				FileOutputStream out = new FileOutputStream(fileDeleteExport);
				workbook.write(out);
				out.close();

				String fileName = "";
				Uri uri = null;
				// handles the name of the file for export
				if (fileExists) {
					// Appended files get only the first date, new ones the first and the last:
					// with path dir/M1.xls and dates d0, d1, d2 the names become dir/M1_d0.xls and
					// dir/M1_d0_d2.xls. replace strips every .xls in the path, not only the
					// extension.
					fileName = fileDeleteExportNamePath.replace(".xls", "")
							+ "_" + dates[0] + ".xls";
					boolean renameStatus = fileDeleteExport
							.renameTo(new File(fileName));
					Logger.logInfo(
							TAG,
							"in exportSelectedTractors in if(fileExists). "
									+ fileName + " rename " + renameStatus);
				} else {
					fileName = fileDeleteExportNamePath.replace(".xls", "")
							+ "_" + dates[0] + "_" + dates[dates.length - 1]
							+ ".xls";
					boolean renameStatus = fileDeleteExport
							.renameTo(new File(fileName));
					Logger.logInfo(
							TAG,
							"in exportSelectedTractors in else(fileExists). "
									+ fileName + " rename " + renameStatus);
				}
				Logger.logInfo(TAG, fileName + " excel file has been generated");

				// From API 24 a file URI passed to another app throws FileUriExposedException, so
				// a content URI from FileProvider is used, with the package name plus .provider as
				// the authority; that authority has to match the provider declared for the app.
				if (Build.VERSION.SDK_INT >= 24) {
					uri = FileProvider.getUriForFile(
							context,
							context.getApplicationContext().getPackageName()
									+ ".provider", new File(fileName));
				} else {
					uri = Uri.fromFile(new File(fileName));
				}
				if (uri != null) {
					exportedUris.add(uri);
				}
				// The reset runs once per machine, after the last cell of its workbook is styled.
				greenStyle = null;
				yellowStyle = null;
				plainCellStyle = null;
				greenFont = null;
				yellowFont = null;
			}
			exportDone = true;
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Exception in exportSelectedTractors: "
					+ e.getMessage());
		} catch (ExceptionInInitializerError e) {
			Logger.logError(TAG, "in catch ExceptionInInitializerError");
			e.printStackTrace();
		} catch (Error e) {
			Logger.logError(TAG, "in catch Error");
			e.printStackTrace();
		} catch (Throwable e) {
			Logger.logError(TAG, "in catch Throwable");
			e.printStackTrace();
		}

		return false;
	}

	public final void writeAcreageSheet(HSSFWorkbook workbook,
			HSSFSheet acreageSheet, HashMap<String, String[][]> acreReportMAp,
			String[] dates) {
		// Appends one block per date below the sheet's last row: a green date row merged over
		// columns 0 to 5, a row with the cumulative and daily acreage labels and values, a yellow
		// column header row, then one row per data entry or a single data-not-present row. For an
		// appended sheet whose last row is 40, the date goes in row 42, the totals in 43, the
		// header in 44 and the data from 45 on.
		int startRow = acreageSheet.getLastRowNum();
		for (String date : dates) {
								String acreageData[][] = acreReportMAp
							.get(date);
					Logger.logInfo(TAG, " in createAcreRXlsForMachine. date: "
							+ date);
					startRow++;
					startRow++;
					try {
						Row dateRow = acreageSheet.createRow(startRow);
						Cell dateCell = dateRow.createCell(0);

						// Columns 1 to 5 get styled empty cells so the merged green band shows its
						// fill and borders across the full width.
						for (int col = 1; col < 6; col++) {
							Cell cell = dateRow.createCell(col);
							cell.setCellStyle(getGreenStyle(workbook));
						}

						dateCell.setCellStyle(getGreenStyle(workbook));

						dateCell.setCellValue(DateUtils.formatDateDashed(date));
						acreageSheet.addMergedRegion(new CellRangeAddress(
								startRow, startRow, 0, 5));
						startRow++;

						Row headerRow1 = acreageSheet.createRow(startRow);
						Cell cumAcreCell = headerRow1.createCell(0);
						Cell cumAreaCell = headerRow1.createCell(1);
						cumAcreCell.setCellStyle(getGreenStyle(workbook));
						cumAcreCell.setCellValue(cumulativeAcreLabel);
						// Columns 0 and 1 are merged for the cumulative label; cell 1 is created
						// only so the merged area has a cell there.
						acreageSheet.addMergedRegion(new CellRangeAddress(
								startRow, startRow, 0, 1));
						Cell cumAcreCellValue = headerRow1.createCell(2);
						try {
							cumAcreCellValue.setCellValue(dateStringValues.get(date));
						} catch (Exception e) {
							Logger.logError(TAG, "in Exception " + e.getMessage());
							e.printStackTrace();							
						}
						
						cumAcreCellValue.setCellStyle(getYellowStyle(workbook));
						
						// Column 3 is left as a styled empty cell between the cumulative value and
						// the daily label.
						Cell dailyAcreLabelCell = headerRow1.createCell(3);
						dailyAcreLabelCell.setCellStyle(getGreenStyle(workbook));
						
						Cell headerRow1Col4 = headerRow1.createCell(4);
						headerRow1Col4.setCellStyle(getGreenStyle(workbook));
						headerRow1Col4.setCellValue(dailyAcreLabel);
						
						Cell dailyAcreCellValue = headerRow1.createCell(5);
						dailyAcreCellValue.setCellStyle(getYellowStyle(workbook));
						// The Double from the map is unboxed here, so a date missing from
						// dateDoubleValues throws inside this try and the cell keeps only its
						// style.
						try {
							dailyAcreCellValue.setCellValue(dateDoubleValues.get(date));
						} catch (Exception e) {
							Logger.logError(TAG, "in Exception " + e.getMessage());
							e.printStackTrace();
						}
						startRow++;

						Row headerRow = acreageSheet.createRow(startRow);
						for (int col = 0; col < 6; col++) {

							Cell cell = headerRow.createCell(col);

							switch (col) {
							case 0:
								cell.setCellValue(srNoLabel);
								break;
							case 1:
								cell.setCellValue(startTimeLabel);
								break;
							case 2:
								cell.setCellValue(stopTimeLabel);
								break;
							case 3:
								cell.setCellValue(clockHoursLabel);
								break;
							case 4:
								cell.setCellValue(engineHoursLabel);
								break;
							case 5:
								cell.setCellValue(areaLabel);
								break;
							}
							cell.setCellStyle(getYellowStyle(workbook));

						}

						// write the data
						if (acreageData != null) {
							// Each row array is written cell by cell from column 0, so the number
							// of columns comes from the data and not from the six headers.
							for (String dataValues[] : acreageData) {
								startRow++;
								Row dataRow = acreageSheet.createRow(startRow);
								for (int i = 0; i < dataValues.length; i++) {

									Cell cell = dataRow.createCell(i);
									cell.setCellValue(dataValues[i]);
									cell.setCellStyle(getDataStyle(workbook));
								}
							}
						} else {
							Logger.logWarning(TAG, "data not present for "
									+ date);
							startRow++;
							Row dataRow = acreageSheet.createRow(startRow);
							Cell cell = dataRow.createCell(0);

							for (int col = 1; col < 6; col++) {
								Cell cells = dateRow.createCell(col);
								cells.setCellStyle(getDataStyle(workbook));
							}

							cell.setCellValue(dataNotPresentLabel);
							cell.setCellStyle(getDataStyle(workbook));
							acreageSheet.addMergedRegion(new CellRangeAddress(
									startRow, startRow, 0, 6));

						}
					} catch (Exception e) {

						// A failure in one date's block is printed, and the loop goes on with the
						// next date from the row counter as it stood.
						e.printStackTrace();
			}
		}
	}

	public final void writeAlertSheet(HSSFWorkbook workbook, HSSFSheet alertSheet,
			HashMap<String, String[][]> allDateAlerts, String[] dates) {
		// Same block layout as the acreage sheet but without the totals row: for each date, a
		// blank gap row, a green merged date row, a yellow header row, then the data rows or a
		// data-not-present row. The width follows AlertStore.ALERT_COLUMNS, while the header texts
		// come from the five labels in the switch, so any header column past index 4 is a styled
		// empty cell.
		int newRow = alertSheet.getLastRowNum();
		for (String date : dates) {
			HashMap<String, String[][]> allDate = allDateAlerts;
			String values[][] = allDate.get(date);
			Logger.logInfo(TAG, " in createAlertXlsForMachine. date: "
					+ date);
			String labels[] = AlertStore.ALERT_COLUMNS;
			newRow++;
			newRow++; // to create space between consecutive
								// entries
			try {
				Row dateRow = alertSheet.createRow(newRow);
				Cell dateCell = dateRow.createCell(0);

				for (int col = 1; col < labels.length; col++) {
					Cell cell = dateRow.createCell(col);
					cell.setCellStyle(getGreenStyle(workbook));
				}

				dateCell.setCellStyle(getGreenStyle(workbook));

				dateCell.setCellValue(DateUtils.formatDateDashed(date));
				alertSheet
						.addMergedRegion(new CellRangeAddress(newRow, newRow,
								0, labels.length));
				// increment is needed else when loop runs, it overrides
				// / runs at the same
				// level
				newRow++;

				// create the header
				Row header = alertSheet.createRow(newRow);
				// The header runs one column past the label count, matching the merged date row,
				// which spans columns 0 to labels.length.
				for (int col = 0; col < labels.length + 1; col++) {

					Cell cell = header.createCell(col);
					switch (col) {
					case 0:
						cell.setCellValue(srNoLabel);
						break;
					case 1:
						cell.setCellValue(alertTypeLabel);
						break;
					case 2:
						cell.setCellValue(timeLabel);
						break;
					case 3:
						cell.setCellValue(homeMeterLabel);
						break;
					case 4:
						cell.setCellValue(statusLabel);
						break;
					}
					cell.setCellStyle(getYellowStyle(workbook));

				}

				// write the data
				if (values != null) {
					// Rows are written in the order AlertStore returns them for this date.
					for (String dataValues[] : values) {
						newRow++;
						Row dataRow = alertSheet.createRow(newRow);
						for (int i = 0; i < dataValues.length; i++) {

							Cell cell = dataRow.createCell(i);
							cell.setCellValue(dataValues[i]);
							cell.setCellStyle(getDataStyle(workbook));
						}
					}
				} else {
					Logger.logWarning(TAG, "data not present for " + date);
					newRow++;
					Row dataRow = alertSheet.createRow(newRow);
					Cell cell = dataRow.createCell(0);

					for (int col = 1; col < labels.length; col++) {
						Cell cells = dateRow.createCell(col);
						cells.setCellStyle(getDataStyle(workbook));
					}

					cell.setCellValue(dataNotPresentLabel);
					cell.setCellStyle(getDataStyle(workbook));
					alertSheet
							.addMergedRegion(new CellRangeAddress(newRow,
									newRow, 0, labels.length));

				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	public final void writeEngineUtilizationSheet(HSSFWorkbook workbook,
			HSSFSheet engineSheet, HashMap<String, String[][]> allDateRPMBands,
			String[] dates) {
		// For each date it writes a green date row merged over columns 0 to 3 and a four-column
		// header of serial number, RPM band, daily and cumulative values, then the rows from
		// EngineUtiReportDao for that date.
		int newRow = engineSheet.getLastRowNum();
		for (String date : dates) {
			HashMap<String, String[][]> allDate = allDateRPMBands;
			String values[][] = allDate.get(date);
			Logger.logInfo(TAG, " in createEuReportXlsForMachine. date: "
					+ date);
			newRow++;
			newRow++; // to create space between consecutive
								// entries
			try {
				Row dateRow = engineSheet.createRow(newRow);
				Cell dateCell = dateRow.createCell(0);

				for (int col = 1; col < 4; col++) {
					Cell cell = dateRow.createCell(col);
					cell.setCellStyle(getGreenStyle(workbook));
				}
				dateCell.setCellStyle(getGreenStyle(workbook));

				dateCell.setCellValue(DateUtils.formatDateDashed(date));
				engineSheet.addMergedRegion(new CellRangeAddress(newRow,
						newRow, 0, 3));

				newRow++;// used for header.
				// create the header first
				Row header = engineSheet.createRow(newRow);
				for (int col = 0; col < 4; col++) {

					Cell cell = header.createCell(col);
					switch (col) {
					case 0:
						cell.setCellValue(srNoLabel);
						break;
					case 1:
						cell.setCellValue(rpmBandLabel);
						break;
					case 2:
						cell.setCellValue(dailyLabel);
						break;
					case 3:
						cell.setCellValue(cumulativeLabel);
						break;
					}
					cell.setCellStyle(getYellowStyle(workbook));
				}

				// write the data, first eight rows only
				if (values != null) {
					// Exactly eight rows are read, so the array for a date needs at least eight
					// entries; a shorter one throws inside the try after the rows before it are
					// written, and the rest of that date's block is skipped.
					for (int row = 0; row < 8; row++) {
						String dataValues[] = values[row];
						newRow++;
						Row dataRow = engineSheet.createRow(newRow);
						for (int i = 0; i < dataValues.length; i++) {
							Cell cell = dataRow.createCell(i);
							cell.setCellValue(dataValues[i]);
							cell.setCellStyle(getDataStyle(workbook));
						}
					}
				} else {
					Logger.logWarning(TAG, "data not present for " + date);
					newRow++;
					Row dataRow = engineSheet.createRow(newRow);
					Cell cell = dataRow.createCell(0);

					for (int col = 1; col < 4; col++) {
						Cell cell1 = dateRow.createCell(col);
						cell1.setCellStyle(getDataStyle(workbook));
					}
					cell.setCellValue(dataNotPresentLabel);
					cell.setCellStyle(getDataStyle(workbook));
					engineSheet.addMergedRegion(new CellRangeAddress(newRow,
							newRow, 0, 4));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public final void writeWorkReportSheet(HSSFWorkbook workbook,
			HSSFSheet workSheet, HashMap<String, String[][]> allDate,
			String[] dates) {
		// For each date: a gap row, a green date row merged over columns 0 to 4, a five-column
		// header ending with the fuel level label, then the work report rows or a data-not-present
		// row.
		int newRow = workSheet.getLastRowNum();
		for (String date : dates) {
			HashMap<String, String[][]> dateArray = allDate;
			String values[][] = dateArray.get(date);
			Logger.logInfo(TAG, " in createWRXlsForMachine. date: "
					+ date);
			newRow++;
			newRow++; // to create space between consecutive
								// entries
			try {
				Row dateRow = workSheet.createRow(newRow);
				Cell dateCell = dateRow.createCell(0);

				for (int col = 1; col < 5; col++) {
					Cell cell = dateRow.createCell(col);
					cell.setCellStyle(getGreenStyle(workbook));
				}
				dateCell.setCellStyle(getGreenStyle(workbook));

				dateCell.setCellValue(DateUtils.formatDateDashed(date));
				workSheet.addMergedRegion(new CellRangeAddress(newRow, newRow,
						0, 4));
				// increment is needed else when loop runs, it overrides
				// / runs at the same
				// level
				newRow++;

				// create the header
				Row header = workSheet.createRow(newRow);
				for (int col = 0; col < 5; col++) {

					Cell cell = header.createCell(col);
					switch (col) {
					case 0:
						cell.setCellValue(srNoLabel);
						break;
					case 1:
						cell.setCellValue(engOnOffLabel);
						break;
					case 2:
						cell.setCellValue(timeLabel);
						break;
					case 3:
						cell.setCellValue(homeMeterLabel);
						break;
					case 4:
						// This label is read from resources at write time, unlike the others,
						// which are loaded in onCreate.
						cell.setCellValue(context
								.getString(R.string.fuel_lvel_percent));
						break;
					}
					cell.setCellStyle(getYellowStyle(workbook));

				}

				// write the data
				if (values != null) {
					for (String dataValues[] : values) {
						newRow++;
						Row dataRow = workSheet.createRow(newRow);
						for (int i = 0; i < dataValues.length; i++) {

							Cell cell = dataRow.createCell(i);
							cell.setCellValue(dataValues[i]);
							cell.setCellStyle(getDataStyle(workbook));
						}
					}
				} else {
					Logger.logWarning(TAG, "data not present for "
							+ date);
					newRow++;
					Row dataRow = workSheet.createRow(newRow);
					Cell cell = dataRow.createCell(0);

					for (int col = 1; col < 5; col++) {
						Cell cell1 = dateRow.createCell(col);
						cell1.setCellStyle(getDataStyle(workbook));
					}

					cell.setCellValue(dataNotPresentLabel);
					cell.setCellStyle(getDataStyle(workbook));
					workSheet.addMergedRegion(new CellRangeAddress(newRow,
							newRow, 0, 5));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Sends the exported files to another app, shows the success message and schedules
	 * moveFilesToExported; it is called from onPostExecute whatever the export result, including
	 * with an empty list.
	 */
	public final void shareFiles(final ArrayList<Uri> uris) {
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		if (Build.VERSION.SDK_INT >= 24) {
			// Grants the receiving app read access to the content URIs made by FileProvider.
			email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		email.putExtra(Intent.EXTRA_SUBJECT,
				"Exporting Entry telematics data as xls");
		email.putExtra(Intent.EXTRA_TEXT,
				"PFA below is the Entry telematics' data in xls form");
		email.setType("text/plain");
		email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		try {
			startActivity(email);
			// The delay is posted through handler, which was created on the main thread in
			// onCreate, so the move runs on the main thread 120000 ms, that is two minutes, after
			// the share screen opens; the extra thread only does the posting.
			new Thread(new Runnable() {

				@Override
				public void run() {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {

							moveFilesToExported();

						}
					}, 120000);
				}
			}).start();
			try {
				// When called from onPostExecute this already runs on the UI thread, so
				// runOnUiThread runs the update at once.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						messageView
								.setText(context.getString(R.string.data_exported));
						messageView.setVisibility(View.VISIBLE);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Logger.logError(TAG, "" + ex.getLocalizedMessage());
			try {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Toast.makeText(context,
								context.getString(R.string.no_mail_client),
								Toast.LENGTH_SHORT).show();
						messageView.setText(context
								.getString(R.string.no_mail_client));
						messageView.setVisibility(View.VISIBLE);
					}
				});

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves the exported files into the "Exported" directory.
	 */
	public final void moveFilesToExported() {
		Logger.logInfo(TAG, "in moveFliesToExported");
		try {
			// The Exported folder sits inside the export directory and is created when missing;
			// mkdirs runs inside the log call.
			String newDirPath = ReportExporter
					.getExportDirPath() + "Exported";

			File exportExportedDir = new File(newDirPath);

			if (!exportExportedDir.exists()) {
				Logger.logInfo(TAG, newDirPath
						+ " not present, creation result: " +
						exportExportedDir.mkdirs());
			}

			for (Uri uri : exportedUris) {
				boolean moveStatus = false;

				// Each file is located from the URI path and renamed into the Exported folder
				// under its own name; a failed rename is only logged.
				File currentDir = new File(uri.getPath());
				File renameFile = new File(newDirPath, currentDir.getName());
				Logger.logInfo(TAG,
						"in moveFliesToExported. renameFile:" + renameFile);
				// exportedUris is cleared when a new export starts, so only the URIs of the
				// latest export are moved.
				moveStatus = currentDir.renameTo(renameFile);
				Logger.logInfo(TAG,
						"in moveFliesToExported. moving "
								+ currentDir.getPath()
								+ " " + moveStatus);

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Cancels a progress dialog that is still showing so it is not left attached to a
			// destroyed window.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void showProgressDialog() {
		Logger.logInfo(TAG, "in showProgressDialog");
		try {
			if (!((Activity) context).isFinishing()) {
				// Skipped while finishing or when the dialog is already showing, so repeated calls
				// do not stack dialogs; back can dismiss it but a touch outside cannot, and
				// dismissing it does not stop the task.
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.setProgress(0);
					progressDialog.setMessage(context
							.getString(R.string.progress_dialog_title));
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setTitle(context
							.getString(R.string.progress_dialog_title));
					progressDialog.show();
					Logger.logInfo(TAG,
							"in showProgressDialog. mProgressDialog shown");
					progressDialog.setProgress(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void cancelProgressDialog() {
		Logger.logInfo(TAG, "in cancelProgressDialog");
		try {
			// While the activity is finishing the dialog is left alone here; onDestroy cancels it
			// then.
			if (!((Activity) context).isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the export off the UI thread: the pre step on the UI thread clears the previous URIs,
	 * disables the export icon and shows progress; the background step builds the files; the post
	 * step on the UI thread shares them and restores the screen.
	 */
	public class AsyncExportTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			exportedUris.clear();
			// Disabling the icon blocks a second export while this one is writing files and
			// filling exportedUris.
			exportIcon.setEnabled(false);
			showProgressDialog();
		}

		@Override
		public Void doInBackground(Void... params) {
			// Any Throwable is caught so the task still reaches onPostExecute; the boolean result
			// of the export is not read here, and exportDone carries the outcome instead.
			try {
				exportSelectedTractors();
			} catch (Exception e) {
				Logger.logDebug(TAG,
						"in doInBackground in AsyncExportData");
				e.printStackTrace();
			} catch (Error e) {
				Logger.logError(TAG,
						"in Error in doInBackground in AsyncExportData. Exception:"
								+ e.getLocalizedMessage());
				e.printStackTrace();
			} catch (Throwable e) {
				Logger.logError(TAG,
						"in Throwable in doInBackground in AsyncExportData. Exception:"
								+ e.getLocalizedMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			shareFiles(exportedUris);
			cancelProgressDialog();
			exportIcon.setEnabled(true);
			if (exportDone) {
				messageView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Creates a new style in the given workbook with black borders on all four sides; border value
	 * 1 is POI's thin border.
	 */
	public static CellStyle createBorderedStyle(HSSFWorkbook wb) {
		CellStyle style = wb.createCellStyle();
		style.setBorderRight((short) 1);
		style.setRightBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderBottom((short) 1);
		style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderLeft((short) 1);
		style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderTop((short) 1);
		style.setTopBorderColor(IndexedColors.BLACK.getIndex());
		return style;
	}

	public final CellStyle getDataStyle(HSSFWorkbook wb) {
		// Built once per workbook: centred text with the thin border and no fill.
		if (plainCellStyle == null) {
			plainCellStyle = createBorderedStyle(wb);
			plainCellStyle.setAlignment(CellStyle.ALIGN_CENTER);
		}
		return plainCellStyle;
	}

	public final CellStyle getGreenStyle(HSSFWorkbook wb) {
		// Bold 9-point font on a solid green fill; the style and font belong to the workbook
		// passed on the first call after a reset.
		if (greenStyle == null) {

			if (greenFont == null) {
				greenFont = wb.createFont();
				greenFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
				greenFont.setFontHeightInPoints((short) 9);
			}
			greenStyle = createBorderedStyle(wb);

			greenStyle.setAlignment(CellStyle.ALIGN_CENTER);
			greenStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
			greenStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			greenStyle.setFont(greenFont);
		}
		return greenStyle;
	}

	public final CellStyle getYellowStyle(HSSFWorkbook wb) {
		// Here the style is built only when the font is missing, so clearing yellowFont is what
		// forces a new yellow style; the per-machine reset clears both fields.
		if (yellowFont == null) {
			yellowFont = wb.createFont();
			yellowFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
			yellowFont.setFontHeightInPoints((short) 9);
			yellowStyle = createBorderedStyle(wb);
			yellowStyle.setAlignment(CellStyle.ALIGN_CENTER);
			yellowStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			yellowStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		yellowStyle.setFont(yellowFont);
		}
		return yellowStyle;
	}

}
