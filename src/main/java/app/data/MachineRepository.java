/*
 * Stores and reads machine records in the machine table as AlertDetails objects, through one
 * shared instance from getInstance that also keeps the first Context it is given. Writes turn an
 * AlertDetails into ContentValues with toContentValues, and every read moves a Cursor onto a row
 * and maps it back with cursorToMachine. Each database method fetches the DatabaseManager for the
 * stored context into the db field, catches any exception, logs it and returns -1 or null, so
 * callers learn of failure only from the return value. Every query closes its cursor in a finally
 * block.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MachineRepository {
	public static final String TAG = "e";
	/**
	 * Set by the first getInstance call with a non-null context and used for every DatabaseManager
	 * lookup; contexts passed to later calls are ignored.
	 */
	public static Context context;
	public static MachineRepository instance;
	/**
	 * Column list passed to the customer, all-machine and by-id queries; it starts null and
	 * nothing in this class changes it, while the two lookups by number pass null directly.
	 */
	public String[] columns = null;
	/**
	 * Overwritten at the start of each database method with the DatabaseManager for context, so it
	 * holds whichever manager the last call fetched.
	 */
	public DatabaseManager db;
	
	/**
	 * Synchronized so two threads cannot both see instance as null and build two repositories;
	 * every other method relies on the static context this sets.
	 */
	public static synchronized MachineRepository getInstance(Context context) {
		if (MachineRepository.context == null) {
			MachineRepository.context = context;
		}
		if (instance == null) {
			instance = new MachineRepository();
		}
		return instance;
	}

	/**
	 * machine_id is not written, so inserts and updates never set it; updateMachine and
	 * deleteMachine find the row by it instead.
	 */
	public final ContentValues toContentValues(AlertDetails details){
		AppLog.verbose(TAG, "in getContentValuesFromTractor");
		ContentValues values = new ContentValues();
		values.put("serial_no", details.getSerialNumber());
		values.put("country_code", details.getCountryCode());
		values.put("tele_device_no", details.getTeleDeviceNo());
		// Stored joined value that getMachineByCodePlusNumber searches on; when both parts are
		// strings, country code "44" and device number "7700" give "447700".
		values.put("code_plus_number", details.getCountryCode()
				+ details.getTeleDeviceNo());
		values.put("date", details.getDate());
		values.put("time", details.getTime());
		values.put("unix_time", details.getUnixTime());
		values.put("cust_id", details.getCustomerId());
		values.put("cust_name", details.getCustomerName());
		values.put("cust_country_code", details.getCustomerCountryCode());
	    values.put("cust_phone_no", details.getCustomerPhoneNo());
		values.put("registration_status", details.getRegistrationStatus());
		values.put("unpair_status", details.getUnpairStatus());
		values.put("registerStatusWithDealer", details.getDealerRegistrationStatus());
		values.put("i10SmsStatus", details.getI10SmsStatus());
		values.put("i12SmsStatus", details.getI12SmsStatus());
		values.put("isFactoyFit", details.getFactoryFit());
		values.put("isULSDFuelSenderOn", details.getUlsdFuelSenderOn());
		values.put("hourMeterValue",details.getHourMeterValue());
		return values;
	}
	/**
	 * Reads whichever row the cursor is currently on, so the caller must position it first; it
	 * never moves the cursor.
	 */
	public final AlertDetails cursorToMachine(Cursor cursor) {
		AlertDetails exp;
		// A null cursor or one with no rows gives null and an error log rather than an exception.
		if (cursor != null && cursor.getCount() > 0) {
			exp = new AlertDetails();
			// machine_id through code_plus_number are looked up with getColumnIndexOrThrow, so a
			// projection lacking any of these five columns throws IllegalArgumentException, which
			// each calling query catches and logs.
			exp.setMachineId(cursor.getInt(cursor
					.getColumnIndexOrThrow("machine_id")));
			exp.setSerialNumber(cursor.getString(cursor
					.getColumnIndexOrThrow("serial_no")));
			exp.setCountryCode(cursor.getString(cursor
					.getColumnIndexOrThrow("country_code")));
			exp.setTeleDeviceNo(cursor.getString(cursor
					.getColumnIndexOrThrow("tele_device_no")));
			// The code_plus_number value is read and handed to noOp, not to a setter on the
			// returned object.
			exp.noOp(cursor.getString(cursor
					.getColumnIndexOrThrow("code_plus_number")));
			exp.setDate(cursor.getString(cursor
					.getColumnIndex("date")));
			exp.setTime(cursor.getString(cursor
					.getColumnIndex("time")));
			exp.setUnixTime(cursor.getLong(cursor
					.getColumnIndex("unix_time")));
			exp.setCustomerId(cursor.getInt(cursor
					.getColumnIndex("cust_id")));
			exp.setCustomerName(cursor.getString(cursor
					.getColumnIndex("cust_name")));
			exp.setCustomerCountryCode(cursor.getString(cursor
					.getColumnIndex("cust_country_code")));
		    exp.setCustomerPhoneNo(cursor.getString(cursor
					.getColumnIndex("cust_phone_no")));
			exp.setRegistrationStatus(cursor.getInt(cursor
					.getColumnIndex("registration_status")));
			exp.setUnpairStatus(cursor.getInt(cursor
					.getColumnIndex("unpair_status")));
			exp.setDealerRegistrationStatus(cursor.getInt(cursor
					.getColumnIndex("registerStatusWithDealer")));
			exp.setI10SmsStatus(cursor.getInt(cursor
					.getColumnIndex("i10SmsStatus")));
			exp.setI12SmsStatus(cursor.getInt(cursor
					.getColumnIndex("i12SmsStatus")));
			exp.setFactoryFit(cursor.getInt(cursor
					.getColumnIndex("isFactoyFit")));
			exp.setUlsdFuelSenderOn(cursor.getInt(cursor
					.getColumnIndex("isULSDFuelSenderOn")));
			exp.setHourMeterValue(cursor.getString(cursor
					.getColumnIndex("hourMeterValue")));
		} else {
			exp = null;
			AppLog.error(TAG, "cursor null or 0 size");
		}
		return exp;
	}
	/**
	 * Returns the new row id, or -1 when the insert yields -1 or throws.
	 */
	public long insertMachine(AlertDetails machine){
		long rowIDOfNewlyInsertedRow = -1;
		try {
			db = DatabaseManager.getInstance(context);
			ContentValues contentValues = toContentValues(machine);
			rowIDOfNewlyInsertedRow = db.insert("machine",
					null, contentValues);
			// Only a non-negative id counts as success for logging.
			if (rowIDOfNewlyInsertedRow > -1) {
				AppLog.verbose(TAG, "in insertTractor. Tractor added at row. "
						+ "rowIDOfNewlyInsertedRow: " + rowIDOfNewlyInsertedRow
						+ " inserting initial values in AlertTractor");
			}
		} catch (Exception e) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return rowIDOfNewlyInsertedRow;
	}
	/**
	 * Matches on getMachineId() against machine_id. Returns the number of rows changed, 0 when
	 * there is no such row, or -1 on an exception.
	 */
	public int updateMachine(AlertDetails machine) {
		int numberOfRowsUpdated = -1;
		try {
			db = DatabaseManager.getInstance(context);
			ContentValues contentValues = toContentValues(machine);
			String where = "machine_id = ? ";
			String[] whereArgs = { String.valueOf(machine.getMachineId()) };
			numberOfRowsUpdated = db.update("machine",
					contentValues, where, whereArgs);
		} catch (Exception e) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + e.getMessage());
			e.printStackTrace();
		}
		// Logged after the try as well, so a failed update logs -1 here too.
		AppLog.verbose(TAG, "in updateTractor. numberOfRowsAffected: "
				+ numberOfRowsUpdated);
		return numberOfRowsUpdated;
	}
	/**
	 * Returns the number of deleted rows: 0 when no row has this machine_id, -1 after an
	 * exception.
	 */
	public int deleteMachine(AlertDetails machine) {
		int numberOfRowsAffected = -1;
		try {
			db = DatabaseManager.getInstance(context);
			String where = "machine_id = ?";
			final String[] whereArgs = { String.valueOf(machine.getMachineId()) };
			numberOfRowsAffected = db.delete("machine", where,
					whereArgs);
			if (numberOfRowsAffected > 0) {
				AppLog.verbose(TAG,
						"in deleteTractor. delete successful");
			}

		} catch (Exception e) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return numberOfRowsAffected;
	}
	/**
	 * Deletes every machine whose cust_id equals the customer's getCustomerId().
	 */
	public int deleteByCustomer(DeviceInfo customer) {
		int numberOfRowsAffected = -1;
		try {
			db = DatabaseManager.getInstance(context);
			// Removes all of the customer's machine rows in one statement; a customer with no
			// machines gives 0.
			String where = "cust_id = ? ";
			final String[] whereArgs = { String.valueOf(customer
					.getCustomerId()) };
			numberOfRowsAffected = db.delete("machine", where,
					whereArgs);
		} catch (Exception e) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return numberOfRowsAffected;
	}
	/**
	 * Returns null, not an empty list, both when the customer has no machines and when the query
	 * fails, so callers must check for null.
	 */
	public ArrayList<AlertDetails> getMachinesByCustomer(DeviceInfo customer) {
		ArrayList<AlertDetails> machineList = null;
		String where = "cust_id = ? ";
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(customer.getCustomerId());
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = null;
		try {
			// execute the query
			db = DatabaseManager.getInstance(context);
			cursor = db.queryTable("machine", columns, where,
					whereArgs, groupBy, having, orderBy);
			// moveToFirst is false for an empty result, leaving machineList null.
			if (cursor.moveToFirst()) {
				machineList = new ArrayList<AlertDetails>();
				do {
					AlertDetails tempExp = cursorToMachine(cursor);
					machineList.add(tempExp);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			// If mapping fails partway, the rows already added stay in the list and that partial
			// list is returned.
			AppLog.error(TAG,
					"in updateTractor. Exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// close/return the cursor
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return machineList;
	}

	/**
	 * Runs one query per customer and maps each customer to its machines; a customer with no
	 * machines maps to null rather than an empty list.
	 */
	public HashMap<DeviceInfo, ArrayList<AlertDetails>> getMachinesByCustomers(
			ArrayList<DeviceInfo> customerList) {
		HashMap<DeviceInfo, ArrayList<AlertDetails>> machineList = new HashMap<>();
		ArrayList<AlertDetails> tempMachineList;
		String where = "cust_id = ? ";
		String[] whereArgs = new String[1];
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = null;
		try {
			Iterator<DeviceInfo> customerIterator = customerList.iterator();
			while (customerIterator.hasNext()) {
				// release the previous customer's cursor before querying again
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				//execute the query
				DeviceInfo tempCustomer = customerIterator.next();
				db = DatabaseManager.getInstance(context);
				// The same one-element array is reused for every query, so only its value changes
				// between customers.
				whereArgs[0] = String.valueOf(tempCustomer.getCustomerId());
				cursor = db.queryTable("machine", columns, where,
						whereArgs, groupBy, having, orderBy);
				if (cursor.moveToFirst()) {
					tempMachineList = new ArrayList<>();
					do {
						AlertDetails tempExp = cursorToMachine(cursor);
						tempMachineList.add(tempExp);
					} while (cursor.moveToNext());
				} else {
					tempMachineList = null;
				}
				// A customer that equals an earlier key replaces that key's list.
				machineList.put(tempCustomer, tempMachineList);
			}
		} catch (Exception ex) {
			// An exception ends the loop, so the returned map holds only the customers handled
			// before it.
			AppLog.error(TAG,
					"in updateTractor. Exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// close/return the cursor
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return machineList;
	}
	/**
	 * No filter, grouping, order or limit is given, so every machine row is read; null comes back
	 * for an empty table or on failure.
	 */
	public ArrayList<AlertDetails> getAllMachines() {
		ArrayList<AlertDetails> machineList = null;
		String where = null;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor cursor = null;
		try {
			// execute the query
			db = DatabaseManager.getInstance(context);
			cursor = db.queryTableWithLimit("machine", columns, where,
					whereArgs, groupBy, having, orderBy, limit);
			if (cursor.moveToFirst()) {
				machineList = new ArrayList<AlertDetails>();
				do {
					AlertDetails tempExp = cursorToMachine(cursor);
					machineList.add(tempExp);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// close/return the cursor
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return machineList;
	}
	/**
	 * deviceId is compared as text against machine_id; only the first matching row is mapped.
	 */
	public AlertDetails getMachineById(String deviceId) {
		AlertDetails exp = null;
		String where = "machine_id = ? ";
		String[] whereArgs = new String[1];
		whereArgs[0] = deviceId;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor cursor = null;
		try {
			// execute the query
			db = DatabaseManager.getInstance(context);
			cursor = db.queryTableWithLimit("machine", columns, where,
					whereArgs, groupBy, having, orderBy, limit);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			// An empty cursor still reaches cursorToMachine, which returns null because its count
			// is 0, so no match gives null.
			exp = cursorToMachine(cursor);
		} catch (Exception ex) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// close/return the cursor
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return exp;
	}
	public AlertDetails getMachineByCodePlusNumber(String codePlusNumber) {
		AlertDetails machine = null;
		String where = "code_plus_number = ? ";
		String[] whereArgs = new String[1];
		// String.valueOf turns a null argument into the text "null", so it matches only a row
		// storing that text.
		whereArgs[0] = String.valueOf(codePlusNumber);
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor cursor = null;
		try {
			db = DatabaseManager.getInstance(context);
			// Passes null instead of the columns field as the projection.
			cursor = db.queryTableWithLimit("machine", null,
					where, whereArgs, groupBy, having, orderBy, limit);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					machine = cursorToMachine(cursor);
				} else {
					AppLog.debug(TAG,"in getTractorByTeleDeviceNo. no record");
				}
			} else {
				AppLog.warning(TAG,"in getTractorByTeleDeviceNo. cursor null");
			}
		} catch (Exception ex) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return machine;
	}

	/**
	 * A row must match both country_code and tele_device_no; when several do, only the first is
	 * returned.
	 */
	public AlertDetails getMachineByCountryAndDeviceNo(String countryCode, String deviceNo) {
		AlertDetails machine = null;
		String where = "country_code = ? " + " and " + "tele_device_no = ? ";
		String[] whereArgs = new String[2];
		whereArgs[0] = String.valueOf(countryCode);
		whereArgs[1] = String.valueOf(deviceNo);
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;
		Cursor cursor = null;
		try {
			db = DatabaseManager.getInstance(context);
			cursor = db.queryTableWithLimit("machine", null,
					where, whereArgs, groupBy, having, orderBy, limit);

			if (cursor != null) {
				// No matching row leaves machine null and logs at debug level, while a null cursor
				// logs a warning instead.
				if (cursor.moveToFirst()) {
					machine = cursorToMachine(cursor);
				} else {
					AppLog.debug(TAG,"in getTractorByTeleDeviceNo. no record");
				}
			} else {
				AppLog.warning(TAG,"in getTractorByTeleDeviceNo. cursor null");
			}
		} catch (Exception ex) {
			AppLog.error(TAG,
					"in updateTractor. Exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return machine;
	}

}
