/*
 * Gives every DAO one shared access point to the SQLite database. getInstance keeps a single
 * process-wide instance and the first Context it is given. getDatabase opens a writable connection
 * through AppDatabaseHelper on first use and caches it in db for all later calls. The query,
 * insert, update, delete and rawQuery wrappers forward to that connection; on an exception they
 * print the stack trace and rethrow it unchanged.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

    public static DatabaseManager instance = null;
    public static Context appContext = null;
    public SQLiteDatabase db = null;

    /**
     * Only the Context from the first call is stored, and later ones are ignored. getDatabase
     * needs it to be non-null before its first call.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Rethrowing e compiles without a throws clause because the try block can only throw unchecked
     * exceptions, so the caller receives the original exception type.
     */
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        try {
            return getDatabase().delete(tableName, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    /**
     * The first call builds an AppDatabaseHelper from appContext, which may run onCreate, and
     * caches the connection. Every later call returns db as long as it is non-null.
     */
    public final SQLiteDatabase getDatabase() {
        if (db != null) {
            return db;
        }
        db = new AppDatabaseHelper(appContext).getWritableDatabase();
        return db;
    }

    public long insert(String tableName, String nullColumnHack, ContentValues contentValues) {
        try {
            return getDatabase().insert(tableName, nullColumnHack, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Cursor query(String table, String[] tableColumns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
        try {
            return getDatabase().query(table,
                    tableColumns,
                    whereClause,
                    whereArgs,
                    groupBy,
                    having,
                    orderBy
            );
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Closes the cached connection when the manager is garbage-collected. Because instance holds a
     * static reference, that can only happen once the reference is cleared.
     */
    @Override
    public void finalize() {
        try {
            if (db != null && db.isOpen()) {
                db.close();
            }
            super.finalize();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * limit is passed as SQL text: "10" returns at most ten rows, while "20,10" skips twenty rows
     * and returns the next ten.
     */
    public Cursor queryWithLimit(String tableName, String[] tableColumns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy, String limit) {
        try {
            return getDatabase().query(
                    tableName,
                    tableColumns,
                    whereClause,
                    whereArgs,
                    groupBy,
                    having,
                    orderBy,
                    limit
            );
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Deprecated
    public Cursor rawQuery(String sqlQuery, String[] selectionArgs) {
        try {
            return getDatabase().rawQuery(sqlQuery, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Returns the number of rows changed; a null whereClause updates every row in the table.
     */
    public int update(String tableName, ContentValues contentValues, String whereClause, String[] whereArgs) {
        try {
            return getDatabase().update(
                    tableName,
                    contentValues,
                    whereClause,
                    whereArgs
            );
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
