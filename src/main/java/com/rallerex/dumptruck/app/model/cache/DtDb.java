package com.rallerex.dumptruck.app.model.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.model.DtNode;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.util.List;

/**
 * The database to store dir and search listings.
 *
 */
public class DtDb {

    /////////////////////////////////////////////////////
    //           Constants
    ////////////////////////////////////////////////////
    public static final String TAG = DtDb.class.getName();

    public static final String DB_NAME = "dumptruck_db";
    public static final String TABLE_PROPS = "props_table";
    public static final String TABLE_SEARCH = "search_table";

    public static final String COL_PATH = "path";
    public static final String COL_PATTERN = "pattern";
    public static final String COL_DATA = "data";
    public static final String COL_UPDATED_TIME = "updated_time";

    /////////////////////////////////////////////////////
    //           Members
    ////////////////////////////////////////////////////
    private static PropCacheSQLiteHelper dbHelper;
    private static SQLiteDatabase db;

    /////////////////////////////////////////////////////
    //          Methods
    ////////////////////////////////////////////////////
    public static void init() {
        // Must run before any other method here, since every one of them uses the static db and it
        // stays null until this assigns it. The helper is opened at schema version 1.
        dbHelper = new PropCacheSQLiteHelper(DTApplication.getInstance(), DB_NAME, null, 1);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Clears DB data
     */
    public static void clearDb() {
        // Removes every row from both tables but leaves the tables themselves, so later saves work
        // without calling init again.
        db.delete(TABLE_PROPS, null, null);
        db.delete(TABLE_SEARCH, null, null);
    }

    /**
     * Saves the dir listing for the given path to the database
     *
     * @param path
     * @param node
     */
    public static void saveDirListing(String path, DtNode node) {
        ContentValues cv = new ContentValues();
        cv.put(COL_PATH, path);
        cv.put(COL_DATA, Helper.serializeToByteArray(node));
        // Milliseconds since the epoch, stamped on every save, whether it inserts or updates.
        cv.put(COL_UPDATED_TIME, System.currentTimeMillis());

        // Each save updates the row keyed by path or inserts one, so a path keeps a single row as
        // long as all writes come through this method.
        if (existsDirListing(path)) {
            // update
            db.update(TABLE_PROPS, cv, COL_PATH + " = ?", new String[] { path });

        } else {
            // insert
            db.insert(TABLE_PROPS, null, cv);

        }
    }

    /**
     * Saves the search listing for the given pattern to the database
     *
     * @param pattern
     * @param nodes
     */
    public static void saveSearchListing(String pattern, List<DtNode> nodes) {
        ContentValues cv = new ContentValues();
        cv.put(COL_PATTERN, pattern);
        cv.put(COL_DATA, Helper.serializeToByteArray(nodes));
        cv.put(COL_UPDATED_TIME, System.currentTimeMillis());

        // Same rule as saveDirListing, keyed on the search pattern instead of the path.
        if (existsSearchListing(pattern)) {
            // update
            db.update(TABLE_SEARCH, cv, COL_PATTERN + " = ?", new String[] { pattern });

        } else {
            // insert
            db.insert(TABLE_SEARCH, null, cv);

        }
    }

    /**
     * Checks if the dir listing for the given path exists in db
     *
     * @param path
     * @return
     */
    public static boolean existsDirListing(String path) {
        boolean ret = false;
        Cursor c = null;
        try {
            // Only whether a row exists matters here. The data column is fetched but never read.
            c = db.query(TABLE_PROPS, new String[] { COL_PATH, COL_DATA }, COL_PATH
                    + " = ?", new String[] { path }, null, null, null);

            if (c.moveToNext()) {
                ret = true;
            }
        } finally {
            if (c != null)
                c.close();
        }
        return ret;
    }

    /**
     * Checks if the search listing for the given pattern exists in db
     *
     * @param pattern
     * @return
     */
    public static boolean existsSearchListing(String pattern) {
        boolean ret = false;
        Cursor c = null;
        try {
            c = db.query(TABLE_SEARCH, new String[] { COL_PATTERN, COL_DATA }, COL_PATTERN + " = ?",
                    new String[] { pattern }, null, null, null);

            if (c.moveToNext()) {
                ret = true;
            }
        } finally {
            if (c != null)
                c.close();
        }
        return ret;
    }

    /**
     * Removes all listings whose path starts with the given path from table
     *
     * @param path
     */
    public static void removeDirListing(String path) {

        // LIKE does a prefix match, not a child-path match. For example, "/a/b" removes "/a/b" and
        // "/a/b/c", and also "/a/bc". Any '%' or '_' inside the path also acts as a wildcard.
        String where = COL_PATH + " LIKE ?";

        int count = db.delete(TABLE_PROPS, where, new String[] { path + "%" });
        DTLog.d(TAG, "Deleted " + count + " dir list entries starting with path: " + path);
    }

    /**
     * Removes the given search from table
     *
     * @param searchPattern
     */
    public static void removeSearchListing(String searchPattern) {
        // Exact match, so it removes at most the single row that saveSearchListing keeps per
        // pattern.
        db.delete(TABLE_SEARCH, COL_PATTERN + " = ?", new String[] { searchPattern });
        DTLog.d(TAG, "Deleted search list entry corresponding to the pattern " + searchPattern);
    }

    /**
     * Returns the dir listing for the given path
     *
     * @param path
     * @return DtNode
     */
    public static DtNode getDirListing(String path) {
        // Stays null when no row exists for the path, so callers treat null as "not cached".
        DtNode dirFile = null;
        Cursor c = null;
        try {
            c = db.query(TABLE_PROPS, new String[] { COL_PATH, COL_DATA }, COL_PATH + " = ?",
                    new String[] { path }, null, null,
                    null);

            if (c.moveToNext()) {
                int colIndex = c.getColumnIndex(COL_DATA);
                // The blob must have been written by saveDirListing from a DtNode, or the cast
                // fails.
                dirFile = (DtNode) Helper.deserializeFromByteArray(c.getBlob(colIndex));

            }
        } finally {
            if (c != null)
                c.close();
        }
        return dirFile;
    }

    /**
     * Returns the listing for the search query
     *
     * @param searchPattern
     * @return list of DtNode
     */
    public static List<DtNode> getSearchListing(String searchPattern) {
        List<DtNode> files = null;
        Cursor c = null;
        // A null pattern returns null without querying, the same result as a cache miss.
        if(searchPattern != null) {
            try {
                c = db.query(TABLE_SEARCH, new String[] {COL_PATTERN, COL_DATA},
                        COL_PATTERN + " = ?",
                        new String[] {searchPattern}, null, null, null);

                if (c.moveToNext()) {
                    int colIndex = c.getColumnIndex(COL_DATA);
                    // The stored blob is the whole List written by saveSearchListing, so it is
                    // cast back as one object.
                    files = (List<DtNode>) Helper.deserializeFromByteArray(c.getBlob(colIndex));

                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return files;
    }

    /**
     * Creates the two listing tables. A row holds one serialized listing: props_table is keyed by
     * the folder path, search_table by the search pattern. The tables only cache server listings,
     * so an upgrade drops and recreates them.
     */
    private static class PropCacheSQLiteHelper extends SQLiteOpenHelper {

        PropCacheSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_PROPS + " (" + COL_PATH + " TEXT PRIMARY KEY, "
                    + COL_DATA + " BLOB, " + COL_UPDATED_TIME + " INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_SEARCH + " (" + COL_PATTERN + " TEXT PRIMARY KEY, "
                    + COL_DATA + " BLOB, " + COL_UPDATED_TIME + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
            onCreate(db);
        }
    }

}
