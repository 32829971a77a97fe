/*
 * Maps DeviceInfo objects to and from rows of the customer table and runs inserts, updates,
 * deletes and lookups on it through the shared DatabaseManager. Writes pass through
 * toContentValues and reads through cursorToCustomer, so those two methods decide which columns
 * are stored and read back. Each operation fetches the DatabaseManager with the context saved by
 * getInstance, so getInstance must have been called with a non-null context first. Exceptions
 * inside an operation are printed and swallowed, so the method returns its starting value of -1 or
 * null.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.model.DeviceInfo;
import app.util.AppLog;

import java.util.ArrayList;

public class CustomerDao {
    /**
     * Created lazily by getInstance and shared by every later caller.
     */
    public static CustomerDao instance = null;
    /**
     * Set only from the first non-null context passed to getInstance; later contexts are ignored,
     * and all database access goes through this one.
     */
    public static Context context;
    /**
     * Reassigned from DatabaseManager.getInstance at the start of each operation rather than set
     * once at construction.
     */
    public DatabaseManager databaseManager;
    public static final String TAG = "b";


    /**
     * Synchronized so two threads cannot both see a null instance and each create an object.
     */
    public static synchronized CustomerDao getInstance(Context mContext) {

        if (context == null) {
            context = mContext;
        }

        if (instance == null) {
            instance = new CustomerDao();
        }

        return instance;

    }

    public long insertCustomer(DeviceInfo customer) {

        long rowIDOfNewlyInsertedRow = -1;
        try {

            databaseManager = DatabaseManager.getInstance(context);

            ContentValues contentValues = toContentValues(customer);

            // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, for
            // example a second customer with the same cust_name or code_plus_number. A result of
            // -1 therefore means either that case or an exception caught below; otherwise it is
            // the new AUTOINCREMENT cust_id.
            rowIDOfNewlyInsertedRow = databaseManager.insert("customer", null, contentValues);
            if (rowIDOfNewlyInsertedRow > -1) {
                AppLog.verbose(TAG, "in insertCustomer. Customer added at row. rowIDOfNewlyInsertedRow: " + rowIDOfNewlyInsertedRow + " inserting initial values in AlertTractor");


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowIDOfNewlyInsertedRow;

    }

    public int updateCustomer(DeviceInfo sender) {


        int rowIDOfNewlyUpdatedRow = -1;
        try {

            databaseManager = DatabaseManager.getInstance(context);

            ContentValues contentValues = toContentValues(sender);

            // The result is the number of rows changed, not a row ID: 1 when a row has this
            // customer's id, 0 when none does, and -1 only if an exception was caught.
            rowIDOfNewlyUpdatedRow = databaseManager.update("customer", contentValues, "cust_id = ?",
                    new String[]{
                            String.valueOf(sender.getCustomerId())
                    }
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.verbose(TAG, "in updateCustomer. rowIDOfNewlyUpdatedRow: " + rowIDOfNewlyUpdatedRow);


        return rowIDOfNewlyUpdatedRow;
    }

    public int deleteCustomer(DeviceInfo customer) {
        int status = -1;
        try {
            databaseManager = DatabaseManager.getInstance(context);

            // Matches on cust_id alone; status is the count of deleted rows, so 0 means no
            // customer had that id.
            status = databaseManager.delete("customer",
                    "cust_id = ?",
                    new String[]{
                            String.valueOf(customer.getCustomerId())
                    });
            if (status > 0) {
                AppLog.verbose(TAG, "in deleteCustomer. delete successful");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public ArrayList<DeviceInfo> getAllCustomers() {

        // Stays null when the table is empty or the query fails, so callers must check for null
        // rather than for an empty list.
        ArrayList<DeviceInfo> customers = null;
        Cursor cursor = null;
        try {
            databaseManager = DatabaseManager.getInstance(context);

            cursor = databaseManager.queryTableWithLimit("customer",
                    null,
                    null,
                    null,
                    null, null,
                    null,
                    null);

            // moveToFirst is false for an empty result, which skips creating the list.
            if (cursor.moveToFirst()) {
                customers = new ArrayList<>();
                do {
                    DeviceInfo customer = cursorToCustomer(cursor);
                    customers.add(customer);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Done in finally so the cursor is released even when mapping a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return customers;
    }

    public DeviceInfo getCustomerByPhoneNo(String countryCode, String mobileNumber) {
        AppLog.verbose(TAG, "in getCustomerByPhoneNo. countryCode: " + countryCode + " ... mobileNumber: " + mobileNumber);
        DeviceInfo customer = null;
        Cursor cursor = null;
        try {
            databaseManager = DatabaseManager.getInstance(context);

            // Both the country code and the phone must match exactly as stored; the combined
            // code_plus_number column is not consulted here.
            cursor = databaseManager.queryTableWithLimit("customer",
                    null,
                    "cust_country_code = ?  and cust_phone_no = ? ",
                    new String[]{String.valueOf(countryCode),
                            String.valueOf(mobileNumber)},
                    null, null,
                    null,
                    null);

            if (cursor != null) {
                // With no match, moveToFirst returns false but cursorToCustomer then sees a count
                // of 0 and returns null; with several matches only the first row is used.
                cursor.moveToFirst();
                customer = cursorToCustomer(cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return customer;
    }

    public DeviceInfo getCustomerById(String custId) {
        DeviceInfo customer = null;
        Cursor cursor = null;
        try {
            databaseManager = DatabaseManager.getInstance(context);

            cursor = databaseManager.queryTableWithLimit("customer",
                    null,
                    "cust_id = ? ",
                    new String[]{custId},
                    null, null,
                    null,
                    null);

            // Same handling as the phone lookup: null when no row has this id.
            if (cursor != null) {
                cursor.moveToFirst();
                customer = cursorToCustomer(cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return customer;
    }

    /**
     * Given a cursor, this is a helper method that can extract the column
     * values form a cursor, create a customer model object and return the
     * extracted object/model to the caller.
     *
     * @param cursor cursor positioned on a customer row
     * @return Selected customer, or null if the cursor is null or empty
     */
    public final DeviceInfo cursorToCustomer(Cursor cursor) {
        DeviceInfo customer = null;
        if (cursor != null && cursor.getCount() > 0) {
            customer = new DeviceInfo();

            // Reads whichever row the cursor currently points at, so callers must position it
            // first; only the id and name lookups throw when the column is absent.
            customer.setCustomerId(cursor.getInt(cursor.getColumnIndexOrThrow("cust_id")));
            customer.setCustomerName(cursor.getString(cursor.getColumnIndexOrThrow("cust_name")));
            customer.setDate(cursor.getString(cursor.getColumnIndex("date")));
            customer.setTime(cursor.getString(cursor.getColumnIndex("time")));
            customer.setUnixTime(cursor.getLong(cursor.getColumnIndex("unix_time")));

            customer.setCustomerName(cursor.getString(cursor.getColumnIndex("cust_name")));

            customer.setCountryCode(cursor.getString(cursor.getColumnIndex("cust_country_code")));
            customer.setPhone(cursor.getString(cursor.getColumnIndex("cust_phone_no")));

            customer.setCodePlusNumber(cursor.getString(cursor.getColumnIndex("code_plus_number")));
            customer.setLocation(cursor.getString(cursor.getColumnIndex("location")));

            customer.setTractorCount(cursor.getInt(cursor.getColumnIndex("no_of_tractors")));

        } else {
            AppLog.error(TAG, "cursor null or 0 size");
        }
        return customer;
    }

    /**
     * Given an customer model object, this is a helper method that can extract
     * the values form the object.
     *
     * @param customer customer to convert
     * @return Corresponding Content Value object, or null if the customer is null
     */
    public final ContentValues toContentValues(DeviceInfo customer) {
        ContentValues contentValues = null;
        if (customer != null) {
            contentValues = new ContentValues();
            // cust_id is left out, so the same values serve inserts, where SQLite assigns the key,
            // and updates, where the key stays unchanged.
            contentValues.put("cust_name", customer.getCustomerName());
            contentValues.put("date", customer.getDate());
            contentValues.put("time", customer.getTime());
            contentValues.put("unix_time", customer.getUnixTime());
            contentValues.put("cust_country_code", customer.getCountryCode());
            contentValues.put("cust_phone_no", customer.getPhone());
            // Built by joining country code and phone with no separator, e.g. "44" and "20123"
            // give "4420123"; the schema makes this column unique.
            contentValues.put("code_plus_number", customer.getCountryCode() + customer.getPhone());
            contentValues.put("location", customer.getLocation());
            contentValues.put("no_of_tractors", customer.getTractorCount());
        } else {
            AppLog.error(TAG, "customer null");
        }
        return contentValues;

    }

}
