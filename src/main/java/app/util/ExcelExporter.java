/*
 * Builds an .xls workbook with Apache POI, one sheet per selected customer, shares it through an
 * Android send intent and later moves it into an Exported folder. exportSelectedCustomers drives
 * the flow: it creates the file, loads labels, and calls writeCustomerSheet per customer, which
 * writes an info block and then one column block per machine via writeTractor and
 * writeTractorAlerts. The helpers share mutable state: rows, looked up by sheet row number;
 * columnOffset, which shifts each machine's block to the right; and static styles cached per
 * workbook. shareFiles then posts UI feedback on the caller's handler and schedules the move
 * through DelayedFileMover.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.wellatec.jdtelelinkdealer.activity.ExportActivity;
import com.wellatec.jdtelelinkmobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;

import app.data.AlertStore;
import app.data.MachineRepository;
import app.model.Alert;
import app.model.AlertDetails;
import app.model.DeviceInfo;

public class ExcelExporter {

	public static final String TAG = "d";
	/**
	 * Read by every method and static style getter, and by getContext inside posted runnables; set
	 * by getInstance or the constructor.
	 */
	public static Context context;
	public static ExcelExporter instance;
	/**
	 * POI styles and fonts are created from one workbook, so these static caches are nulled after
	 * each customer sheet and each export to force new objects for the next workbook.
	 */
	public static CellStyle greenStyle, yellowSmallStyle, yellowStyle, centeredStyle;
	public static String timeLabel, srNoLabel, alertTypeLabel, statusLabel, homeMeterLabel, dataNotPresentText;
	public static Font boldFont, smallBoldFont;
	/**
	 * Set by exportSelectedCustomers; shareFiles posts the toast and success callback on it, and
	 * DelayedFileMover posts the delayed move on it.
	 */
	public Handler handler;

	public int columnOffset = 0; //incremented by a columnStep after exporting a machine's alerts
	/**
	 * Five data columns per machine block plus one blank separator column, so blocks start at
	 * columns 0, 6, 12 and so on.
	 */
	public int columnStep = 5 + 1;
	public HashMap<DeviceInfo, ArrayList<HSSFRow>> customerRows;
	/**
	 * Rows of the sheet being written, looked up by row number; because every machine block on a
	 * sheet uses the same list, blocks at different column offsets add cells to the same row
	 * objects.
	 */
	public ArrayList<HSSFRow> rows;
	/**
	 * Alert code to display text, rebuilt by loadAlertNames on each export.
	 */
	public HashMap<String, String> alertNames;

	public ExcelExporter(Context context) {
		ExcelExporter.context = context;
	}

	/**
	 * Lazily creates the single instance; the context from the first call is kept, and later
	 * contexts are ignored while one is set.
	 */
	public static ExcelExporter getInstance(Context context) {
		if (ExcelExporter.context == null) {
			ExcelExporter.context = context;
		}
		if (instance == null) {
			instance = new ExcelExporter(context);
		}
		return instance;
	}

	/**
	 * Returns false on any Throwable, after logging it. A sheet whose name is already taken is
	 * reused rather than created, so duplicate customer names write into the same sheet.
	 */
	public boolean exportSelectedCustomers(Handler handler, ArrayList<DeviceInfo> customers) {
		columnOffset = 0;
		Uri uri;
		ArrayList<Uri> uris;

		customerRows = new HashMap<>(customers.size());

		try {
			AppLog.info(TAG, "in exportSelectedCustomers");
			this.handler = handler;
			File fileToSend;

			uris = new ArrayList<>();
			// The name carries the date and the time to the second, so two exports within one
			// second get the same name; createNewFile then just returns false and the
			// FileOutputStream below overwrites the file.
			String filePath = getExportDirPath() + DateUtil.getTodayDateString()
					+ "_" + DateUtil.getCurrentTimeHms() + ".xls";
			fileToSend = new File(filePath);
			AppLog.debug(TAG, "in exportCustomer. isParentCreated: " + fileToSend.getParentFile().mkdirs());
			AppLog.debug(TAG, "in exportCustomer. isFileCreated: " + fileToSend.createNewFile());
			HSSFWorkbook hssfWorkbook = new HSSFWorkbook();
			// Must run before the loop, because writeHeaderRow and writeTractorAlerts read the
			// label fields and alertNames it fills.
			loadStrings();

			for (DeviceInfo customerInfo : customers) {
				AppLog.debug(TAG, "in exportSelectedCombines. for " + customerInfo.getCustomerName());
				// A fresh list per customer, since row indices restart at 0 on each sheet.
				rows = new ArrayList<>();
				HSSFSheet customerSheet = hssfWorkbook.getSheet(customerInfo.getCustomerName());
				if (customerSheet == null) {
					customerSheet = hssfWorkbook.createSheet(customerInfo.getCustomerName());
				}
				writeCustomerSheet(hssfWorkbook, customerSheet, customerInfo);
				customerRows.put(customerInfo, rows);
			}

			// The whole workbook is built in memory and written in one pass once every sheet is
			// complete.
			FileOutputStream outputStream = new FileOutputStream(fileToSend);
			hssfWorkbook.write(outputStream);
			outputStream.close();

			AppLog.debug(TAG, fileToSend + " excel file has been generated");

			if(Build.VERSION.SDK_INT >= 24) {
				uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(fileToSend.getPath()));
			} else {
				uri = Uri.fromFile(fileToSend);
			}
			if (uri != null) {
				uris.add(uri);
			}

			// setting to null so that next time new object
			// is created, preventing misformatted xls
			boldFont = smallBoldFont = null;
			greenStyle = yellowSmallStyle = yellowStyle = centeredStyle = null;

			shareFiles(uris);

			return true;
		} catch (Exception ex) {
			AppLog.error(TAG, "in catch Exception");
			ex.printStackTrace();
			return false;
		} catch (ExceptionInInitializerError error) {
			AppLog.error(TAG, "in catch ExceptionInInitializerError");
			error.printStackTrace();
			return false;
		} catch (Error err) {
			AppLog.error(TAG, "in catch Error");
			err.printStackTrace();
			return false;
		} catch (Throwable th) {
			AppLog.error(TAG, "in catch Throwable");
			th.printStackTrace();
			return false;
		}
	}

	public final boolean writeCustomerSheet(HSSFWorkbook hssfWorkbook, HSSFSheet customerSheet, DeviceInfo customerInfo) {
		try {
			// Resets the horizontal position so this sheet's first machine block starts at column
			// 0.
			columnOffset = 0;
			// Rows 0 to 3 hold the customer block, each title merged across columns 0 to 4.
			writeYellowTitleRow(hssfWorkbook, customerSheet, 0, 4, " Customer information");
			writeYellowTitleRow(hssfWorkbook, customerSheet, 1, 4, " Name: " + customerInfo.getCustomerName());
			writeYellowTitleRow(hssfWorkbook, customerSheet, 2, 4, " Location: " + customerInfo.getLocation());
			writeYellowTitleRow(hssfWorkbook, customerSheet, 3, 4, " Mobile Number: " + customerInfo.getPhone());

			MachineRepository machineRepo = MachineRepository.getInstance(context);
			ArrayList<AlertDetails> tractorList = machineRepo.getMachinesByCustomer(customerInfo);

			// With no machines, the sheet holds only the customer block.
			if (tractorList != null && tractorList.size() > 0) {
				for (AlertDetails tractor : tractorList) {
					AppLog.debug(TAG, "in exportCustomer. customerSheet: " + customerSheet.getSheetName());
					AppLog.debug(TAG, "in exportCustomer. exporting tractor: " + tractor.getSerialNumber());
					// Each call leaves columnOffset advanced by columnStep, so machines are laid
					// side by side on the same rows.
					writeTractor(hssfWorkbook, customerSheet, tractor);
				}
			} else {
				AppLog.warning(TAG, "tractorList null or empty");
			}

			// setting to null so that next time new object
			// is created, preventing misformatted xls
			boldFont = smallBoldFont = null;
			greenStyle = yellowSmallStyle = yellowStyle = centeredStyle = null;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.error(TAG, "in exportCustomer. error while exporting customer - " + customerInfo.getCustomerName());
			return false;
		} catch (ExceptionInInitializerError error) {
			AppLog.error(TAG, "in exportCustomer. catch ExceptionInInitializerError");
			error.printStackTrace();
			return false;
		} catch (Error err) {
			AppLog.error(TAG, "in exportCustomer. in catch Error");
			err.printStackTrace();
			return false;
		} catch (Throwable th) {
			AppLog.error(TAG, "in exportCustomer. in catch Throwable");
			th.printStackTrace();
			return false;
		}
	}

	/**
	 * Loads this machine's alerts and writes them; exceptions and errors are logged and swallowed,
	 * so the customer loop goes on with the next machine.
	 */
	public final void writeTractor(HSSFWorkbook hssfWorkbook, HSSFSheet customerSheet, AlertDetails tractor) {
		try {
			AppLog.debug(TAG, "in exportTractor");

			AlertStore alertStore = AlertStore.getInstance(context);
			// writeTractorAlerts treats the keys as dates, and the LinkedHashMap's insertion order
			// sets the top-to-bottom order of the date sections.
			LinkedHashMap<String, ArrayList<Alert>> hashMap_Date_AlertList = alertStore.getAlertsGroupedByType(tractor);

			writeTractorAlerts(hssfWorkbook, customerSheet, hashMap_Date_AlertList, tractor);

		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.error(TAG, "Exception: " + ex.getMessage());
		} catch (Error err) {
			err.printStackTrace();
			AppLog.error(TAG, "Error: " + err.getMessage());
		}
	}

	public final void writeTractorAlerts(HSSFWorkbook hssfWorkbook, HSSFSheet customerSheet, LinkedHashMap<String, ArrayList<Alert>> hashMap_Date_AlertList, AlertDetails tractor) {
		AppLog.debug(TAG, " in createAlertXlsForTractor. customerSheet.getSheetName(): " + customerSheet.getSheetName());
		// Last column of the block relative to columnOffset, so every merge spans cellCount + 1 =
		// 5 columns.
		final int cellCount = 4;

		HSSFRow titleRow;
		// Rows 7 and 8 carry the machine title, and rows 4 to 6 are left blank as a gap below the
		// customer block.
		writeTitleRow(hssfWorkbook, customerSheet, 7, cellCount, "Machine type: Tractor");
		writeTitleRow(hssfWorkbook, customerSheet, 8, cellCount, tractor.getSerialNumber() + " : " + tractor.getCountryCode() + tractor.getTeleDeviceNo());

		if (hashMap_Date_AlertList != null && hashMap_Date_AlertList.size() > 0) {
			// Starts at 9 and is pre-incremented, so row 9 stays blank. Example: a first date with
			// two alerts writes its title at row 10, its header at 11 and its alerts at 12 and 13,
			// and the next date's title goes to 14.
			int currentRowIndex = 9;

			for (String alertDate : hashMap_Date_AlertList.keySet()) {
				ArrayList<Alert> alertList = hashMap_Date_AlertList.get(alertDate);

				titleRow = writeGreenTitleRow(hssfWorkbook, customerSheet, ++currentRowIndex, cellCount, alertDate);
				writeHeaderRow(hssfWorkbook, customerSheet, ++currentRowIndex, cellCount);

				if (alertList != null) {
					// serial number shown in the first column
					Integer modelColumnValue = 0;
					for (Alert alert : alertList) {
						// Serial numbers restart at 1 in each date section.
						modelColumnValue++;
						currentRowIndex++;

						// If an earlier machine block already reached this row, rows has the entry
						// and that row is reused, so only this block's columns are added to it.
						while (rows.size() <= currentRowIndex) {
							addRow(customerSheet, currentRowIndex);
						}
						// Cells go into the row at the counter.
						HSSFRow dataRow = rows.get(currentRowIndex);

						HSSFCell cell1 = dataRow.createCell(0 + columnOffset);
						HSSFCell cell2 = dataRow.createCell(1 + columnOffset);
						HSSFCell cell3 = dataRow.createCell(2 + columnOffset);
						HSSFCell cell4 = dataRow.createCell(3 + columnOffset);
						HSSFCell cell5 = dataRow.createCell(4 + columnOffset);

						cell1.setCellValue(modelColumnValue.toString());
						cell1.setCellStyle(getCenteredStyle(hssfWorkbook));
						cell2.setCellValue(alertNames.get(alert.getAlertType()));
						cell2.setCellStyle(getCenteredStyle(hssfWorkbook));
						cell3.setCellValue(DateUtil.convertTo12HourSilently(alert.getTime()));
						cell3.setCellStyle(getCenteredStyle(hssfWorkbook));
						cell4.setCellValue(alert.getHourMeterValue());
						cell4.setCellStyle(getCenteredStyle(hssfWorkbook));
						cell5.setCellValue(AlertStore.getAlertLabel(alert.getAlertType(), alert.getAlertStatus()));
						cell5.setCellStyle(getCenteredStyle(hssfWorkbook));
					}
				} else {
					// A date with a null list gets a single merged placeholder row holding the
					// resource text.
					AppLog.debug(TAG, "data not present for " + alertDate);
					currentRowIndex++;
					while (rows.size() <= currentRowIndex) {
						addRow(customerSheet, currentRowIndex);
					}
					HSSFCell cell = rows.get(currentRowIndex).createCell(columnOffset);
					// With i < cellCount, this restyles columns 1 to 3 of this date's title row
					// with the centered style.
					for (int i = 1; i < cellCount; i++) {
						HSSFCell style = titleRow.createCell(columnOffset + i);
						style.setCellStyle(getCenteredStyle(hssfWorkbook));
					}
					cell.setCellValue(dataNotPresentText);
					cell.setCellStyle(getCenteredStyle(hssfWorkbook));
					// Merges columns columnOffset to columnOffset + 4 of the placeholder row so
					// the text spans the whole block.
					customerSheet.addMergedRegion(new CellRangeAddress(currentRowIndex, currentRowIndex, columnOffset, cellCount + columnOffset));
				}
			}
		} else {
			AppLog.debug(TAG, "hashMap_Date_AlertList null or 0 size for Tractor - "
					+ tractor.getSerialNumber());
		}

		// Runs even when there are no alerts, so each machine keeps its column slot; with
		// columnStep 6, the third machine starts at column 12.
		columnOffset += columnStep;
	}

	/**
	 * Reads the label fields from the static context's resources, then has loadAlertNames rebuild
	 * the alert text map.
	 */
	public final void loadStrings() {
		alertTypeLabel = context.getString(R.string.alert_type);
		statusLabel = context.getString(R.string.status_label);
		timeLabel = context.getString(R.string.time_label);
		srNoLabel = context.getString(R.string.sr_no_small);
		homeMeterLabel = context.getString(R.string.home_meter_value);
		dataNotPresentText = context.getString(R.string.data_not_present);
		loadAlertNames();
	}

	/**
	 * Writes a title merged across columnOffset to columnOffset + cellCount; the filler cells get
	 * the style too, so the border and fill cover the whole merged range, and the returned row
	 * lets callers add more cells to it.
	 */
	public final HSSFRow writeTitleRow(HSSFWorkbook hssfWorkbook, HSSFSheet customerSheet, int rowNumber,
								 int cellCount, String title) {
		while (rows.size() <= rowNumber) {
			addRow(customerSheet, rowNumber);
		}
		HSSFRow row = rows.get(rowNumber);
		HSSFCell cell = row.createCell(columnOffset);

		for (int i = 1; i <= cellCount; i++) {
			HSSFCell emptyStyle = row.createCell(columnOffset + i);
			emptyStyle.setCellStyle(getYellowSmallStyle(hssfWorkbook));
		}
		cell.setCellStyle(getYellowSmallStyle(hssfWorkbook));

		cell.setCellValue(title);
		customerSheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, columnOffset, cellCount + columnOffset));
		return row;
	}

	/**
	 * Same layout as writeTitleRow but in green, with the title passed through
	 * DateUtil.formatDateForDisplay as a date key.
	 */
	public final HSSFRow writeGreenTitleRow(HSSFWorkbook hssfWorkbook, HSSFSheet customerSheet, int rowNumber,
									  int cellCount, String title) {
		while (rows.size() <= rowNumber) {
			addRow(customerSheet, rowNumber);
		}
		HSSFRow row = rows.get(rowNumber);
		HSSFCell cell = row.createCell(columnOffset);

		for (int i = 1; i <= cellCount; i++) {
			HSSFCell gs = row.createCell(columnOffset + i);
			gs.setCellStyle(getGreenStyle(hssfWorkbook));
		}
		cell.setCellStyle(getGreenStyle(hssfWorkbook));
		cell.setCellValue(DateUtil.formatDateForDisplay(title));
		customerSheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, columnOffset, cellCount + columnOffset));
		return row;
	}

	/**
	 * Same layout, with the larger yellow style on the text cell and yellow-small fillers; used
	 * for the customer block.
	 */
	public final HSSFRow writeYellowTitleRow(HSSFWorkbook hssfWorkbook, HSSFSheet customerSheet, int rowNumber,
									   int cellCount, String title) {
		while (rows.size() <= rowNumber) {
			addRow(customerSheet, rowNumber);
		}
		HSSFRow row = rows.get(rowNumber);
		HSSFCell cell = row.createCell(columnOffset);

		for (int i = 1; i <= cellCount; i++) {
			HSSFCell yss = row.createCell(columnOffset + i);
			yss.setCellStyle(getYellowSmallStyle(hssfWorkbook));
		}
		cell.setCellStyle(getYellowStyle(hssfWorkbook));

		cell.setCellValue(title);
		customerSheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, columnOffset, cellCount + columnOffset));
		return row;
	}

	/**
	 * Creates the sheet row at rowNumber and appends it to rows; callers loop while rows.size() <=
	 * rowNumber, so rows.get(rowNumber) exists afterwards, and each entry appended in that loop is
	 * created at that same rowNumber.
	 */
	public final void addRow(HSSFSheet sheet, int rowNumber) {
		HSSFRow dataRow = sheet.createRow(rowNumber);
		rows.add(dataRow);
	}

	/**
	 * Writes the five column labels at columnOffset to columnOffset + 4; the loop bound cellCount
	 * + 1 matches the five cases, and a larger cellCount would add cells that are styled but
	 * empty.
	 */
	public final void writeHeaderRow(HSSFWorkbook hssfWorkbook, HSSFSheet customerSheet, int rowNumber,
								int cellCount) {
		while (rows.size() <= rowNumber) {
			addRow(customerSheet, rowNumber);
		}
		HSSFRow row = rows.get(rowNumber);
		for (int i = 0; i < cellCount + 1; i++) {
			HSSFCell cell = row.createCell(columnOffset + i);
			switch (i) {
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
			cell.setCellStyle(getYellowSmallStyle(hssfWorkbook));
		}
	}

	/**
	 * Lazily builds the header style on the given workbook. boldFont is shared with
	 * getYellowStyle, so whichever creates it first fixes its size; writeYellowTitleRow fetches
	 * this style first, so the shared font gets 9 points.
	 */
	public static CellStyle getYellowSmallStyle(HSSFWorkbook hssfWorkbook) {
		// for small yellow background used in table header
		if (yellowSmallStyle == null) {
			if (boldFont == null) {
				boldFont = hssfWorkbook.createFont();
				boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
				boldFont.setFontHeightInPoints((short) 9);
			}
			yellowSmallStyle = createBorderedStyle(hssfWorkbook);
			yellowSmallStyle.setAlignment(CellStyle.ALIGN_CENTER);
			yellowSmallStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			yellowSmallStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			yellowSmallStyle.setFont(boldFont);
		}
		return yellowSmallStyle;
	}

	public final CellStyle getGreenStyle(HSSFWorkbook hssfWorkbook) {
		if (greenStyle == null) {
			if (smallBoldFont == null) {
				smallBoldFont = hssfWorkbook.createFont();
				smallBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
				smallBoldFont.setFontHeightInPoints((short) 9);
			}
			greenStyle = createBorderedStyle(hssfWorkbook);
			greenStyle.setAlignment(CellStyle.ALIGN_CENTER);
			greenStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
			greenStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			greenStyle.setFont(smallBoldFont);
		}
		return greenStyle;
	}

	/**
	 * Bordered and centered with no fill; one cached object serves every data cell instead of one
	 * per cell, which matters because the .xls format caps the number of cell styles.
	 */
	public static CellStyle getCenteredStyle(HSSFWorkbook hssfWorkbook) {
		if (centeredStyle == null) {
			centeredStyle = createBorderedStyle(hssfWorkbook);
			centeredStyle.setAlignment(CellStyle.ALIGN_CENTER);
		}
		return centeredStyle;
	}

	/**
	 * The 11-point size below takes effect only when this method is the first to create boldFont.
	 */
	public static CellStyle getYellowStyle(HSSFWorkbook hssfWorkbook) {
		// for normal yellow background used in customer information header
		if (yellowStyle == null) {
			if (boldFont == null) {
				boldFont = hssfWorkbook.createFont();
				boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
				boldFont.setFontHeightInPoints((short) 11);
			}
			yellowStyle = createBorderedStyle(hssfWorkbook);

			yellowStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			yellowStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			yellowStyle.setFont(boldFont);
		}
		return yellowStyle;
	}

	public static CellStyle createBorderedStyle(HSSFWorkbook wb) {
		CellStyle style = wb.createCellStyle();
		style.setBorderRight(CellStyle.BORDER_THIN);
		style.setRightBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderLeft(CellStyle.BORDER_THIN);
		style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setTopBorderColor(IndexedColors.BLACK.getIndex());
		return style;
	}

	/**
	 * Sends the URIs with ACTION_SEND_MULTIPLE. Only ActivityNotFoundException is caught around
	 * the start; if it fires, the toast, the success callback and the delayed move are all
	 * skipped.
	 */
	public final void shareFiles(ArrayList<Uri> uris) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Exporting Entry telematics data as xls");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "PFA below is the Entry telematics' data in xls form");
		sendIntent.setType("text/plain");
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		try {
			ExcelExporter.context.startActivity(sendIntent);
			// starting thread that moves the sent files to the Exported folder after a delay
			new Thread(new DelayedFileMover(this, uris)).start();

			try {
				// Both UI actions run on the handler's thread rather than the caller's, and each
				// post is guarded separately so that one failing does not block the other.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ExcelExporter.getContext(), ExcelExporter.getContext().getString(R.string.data_exported), Toast.LENGTH_LONG).show();
						AppLog.debug(TAG, ExcelExporter.getContext().getString(R.string.data_exported) + " toast shown");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error(TAG, "Exception " + e.getMessage());
			}

			try {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ExportActivity.showExportSuccess();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error(TAG, "Exception " + e.getMessage());
			}
		} catch (ActivityNotFoundException exe) {
			exe.printStackTrace();
			AppLog.error(TAG, "" + exe.getLocalizedMessage());
		}
	}

	/**
	 * Returns a folder under the app's external cache dir, with a trailing slash. Returns null
	 * when that dir is unavailable, because requireNonNull throws and the catch swallows it.
	 */
	public static String getExportDirPath() {
		String exportDirPath = null;

		try {
			File externalCacheDir = context.getExternalCacheDir();
			Objects.requireNonNull(externalCacheDir);
			exportDirPath = externalCacheDir + "/JDTeleLinkSSA_Dealer/";
			AppLog.debug(TAG, "in getDeleteExportDirPath. outFilePath: " + exportDirPath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return exportDirPath;
	}

	/**
	 * Renames each shared file, found by its URI path, into the Exported subfolder of the export
	 * dir. renameTo signals failure by returning false, which is only logged, so a file can stay
	 * where it was.
	 */
	public final void moveFilesToExported(ArrayList<Uri> uris) {
		AppLog.debug(TAG, "in moveFliesToExported");
		try {
			String exportDirPath = getExportDirPath() + "Exported";
			File exportDir = new File(exportDirPath);

			if (!exportDir.exists()) {
				boolean isDirCreated = exportDir.mkdirs();
				AppLog.debug(TAG, exportDirPath + " not present, creation result: " + isDirCreated);
			}

			for (Uri uri : uris) {
				File fileToBeMoved = new File(uri.getPath());
				File renameFile = new File(exportDirPath, fileToBeMoved.getName());
				AppLog.debug(TAG, "in moveFliesToExported. renameFile:" + renameFile);

				boolean success = fileToBeMoved.renameTo(renameFile);
				AppLog.debug(TAG, "in moveFliesToExported. moving " + fileToBeMoved.getPath() + " " + success);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds alertNames from Alert.alertCodes; on failure the map may be only partly filled, and
	 * the Throwable catch keeps any error from reaching exportSelectedCustomers.
	 */
	public final void loadAlertNames() {
		try {
			alertNames = new HashMap<>();
			for (String alertCode : Alert.alertCodes) {
				alertNames.put(alertCode, Alert.getAlertText(context, alertCode));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.error(TAG, "Exception for Alerts: " + ex.getMessage());
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static Handler getHandler(ExcelExporter exporter) {
		return exporter.handler;
	}

	public static void moveFiles(ExcelExporter exporter, ArrayList uris) {
		exporter.moveFilesToExported(uris);
	}

	public static Context getContext() {
		return context;
	}

	public static String getTag() {
		return TAG;
	}
}
