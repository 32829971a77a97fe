/*
 * Holds one lazily opened SQLite connection for the app and forwards insert, update, delete and
 * query calls to it. The first operation opens the database through a DatabaseHelper built from
 * the context saved by getInstance, and later operations reuse that connection. Each forwarding
 * method prints any exception and rethrows it, leaving the handling to callers such as
 * CustomerDao.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Single manager class to control database operation.
 * This class allow us to get database connection plus modify entries from database table.
 */
public class DatabaseManager {

    /**
     * Only the first non-null context given to getInstance is kept; getWritableDatabase needs it
     * to be set before the first operation.
     */
    public static Context context;
    /**
     * Cached connection, null until getWritableDatabase first runs.
     */
    public SQLiteDatabase database;
    public static DatabaseManager instance = null;

    /**
     * Provide single instance of this DatabaseManager class.
     * Take care of thread-safe instance requirement.
     *
     * @param mContext context kept for opening the database
     * @return Single instance of this class.
     */

    public static synchronized DatabaseManager getInstance(Context mContext) {

        if (context == null) {
            context = mContext;
        }

        if (instance == null) {
            instance = new DatabaseManager();
        }

        return instance;
    }


    @Override
    public void finalize() {
        try {
            // Closes the cached connection if it is still open when the manager is
            // garbage-collected; errors are printed, not thrown.
            if(database != null && database.isOpen()){
                database.close();
            }
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        if (database != null) {
            return database;
        }
        // A helper is created only on this first path; only the connection it opens is kept, not
        // the helper itself.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
        return database;
    }

    public int update(String table, ContentValues valuesToBeUpdated, String whereClause,
                       String[] arguments) {
        try {
            return getWritableDatabase().update(table, valuesToBeUpdated, whereClause, arguments);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public long insert(String table, String column, ContentValues values) {

        try {
            return getWritableDatabase().insert(table, column, values);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public int delete(String table, String whereClause, String[] arguments) {
        try {
            return getWritableDatabase().delete(table, whereClause, arguments);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Cursor queryTable(String table, String[] columns, String selections,
                             String[] selectionArgs, String groupBy, String having,
                             String orderBy) {
        try {
            return getWritableDatabase().query(table, columns, selections, selectionArgs, groupBy, having, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * limit is SQL LIMIT text such as "1"; null, as CustomerDao passes, means no limit.
     */
    public Cursor queryTableWithLimit(String table, String[] columns, String selection,
                                      String[] selectionArgs, String groupBy, String having,
                                      String orderBy, String limit) {
        try {
            return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
