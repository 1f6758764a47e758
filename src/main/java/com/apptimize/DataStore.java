/*
 * Opens one SQLite database with two tables: an append log of JSON text rows ordered by an
 * autoincrement _id, and a table from name to value. Every reader, writer and batch it hands out
 * wraps the writable database in its own transaction, so callers must end each one. load shows the
 * pattern: peek, mark the transaction successful, then clear in finally. The Persister created in
 * the constructor is the single queue, shared through getQueue.
 */
package com.apptimize;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SQLite database of the SDK: a log of rows (JSON records, oldest first) and a key-value table.
 * Readers and writers each work inside one transaction; the queue writes records behind the callers.
 */
final class DataStore extends SQLiteOpenHelper {
    private static final String TAG = DataStore.class.getSimpleName();
    private static final int DB_VERSION = 1;

    static final String LOG_TABLE = "entries";
    static final String LOG_ID = "record_id";
    static final String LOG_BODY = "body";
    private static final String VALUE_TABLE = "store";
    private static final String VALUE_KEY = "name";
    private static final String VALUE_DATA = "value";

    private final Persister queue;

    DataStore(Context context, String name) {
        super(context, name, null, DB_VERSION);
        queue = new Persister(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id gives the row order, record_id may be null because it has no NOT NULL constraint,
        // and body must be present.
        db.execSQL("CREATE TABLE " + LOG_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOG_ID + " INTEGER, " + LOG_BODY + " TEXT NOT NULL)");
        // The name is the primary key, so the table holds one value per name.
        db.execSQL("CREATE TABLE " + VALUE_TABLE + " (" + VALUE_KEY + " TEXT PRIMARY KEY, "
                + VALUE_DATA + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    DataStore getStorage() {
        return this;
    }

    Persister getQueue() {
        return queue;
    }

    /** @return the newest row of the log, or null */
    JSONObject load() {
        StorageCursor cursor = openReader();
        try {
            JSONObject latest = cursor.peek();
            // Marks the transaction successful before it ends, so it commits rather than rolls
            // back; peek only reads.
            cursor.flush();
            return latest;
        } finally {
            // Ends the transaction begun by the Reader constructor even if peek throws; otherwise
            // the transaction would stay open on this connection.
            cursor.clear();
        }
    }

    StorageCursor openReader() {
        // getWritableDatabase runs onCreate on first use when the tables do not exist yet.
        return new Reader(getWritableDatabase());
    }

    StorageCursor openCursor() {
        return new Reader(getWritableDatabase());
    }

    ResultListener openWriter() {
        return new ResultListener(getWritableDatabase());
    }

    StorageBatch openBatch() {
        return new StorageBatch(getWritableDatabase(), VALUE_TABLE, VALUE_KEY, VALUE_DATA);
    }

    /** @return the number of rows in the log */
    static int countRows(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + LOG_TABLE, null);
        try {
            // An empty result gives 0 instead of throwing.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Reads rows and values inside one transaction. */
    private static final class Reader implements StorageCursor {
        private final SQLiteDatabase db;

        Reader(SQLiteDatabase db) {
            this.db = db;
            // The transaction begins in the constructor, so every Reader must be paired with
            // clear(), with flush() called first if the transaction should commit.
            db.beginTransactionNonExclusive();
        }

        @Override
        public void clear() {
            db.endTransaction();
        }

        @Override
        public String getValue(String key) {
            Cursor c = db.query(VALUE_TABLE, new String[] {VALUE_DATA}, VALUE_KEY + " = ?",
                    new String[] {key}, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }

        @Override
        public void flush() {
            // Only marks success; the commit happens when clear ends the transaction.
            db.setTransactionSuccessful();
        }

        @Override
        public List<JSONObject> getEntries() {
            // Returns all bodies in insertion order, oldest first; rows that cannot be parsed are
            // dropped by rows().
            return rows(db.query(LOG_TABLE, new String[] {LOG_BODY}, null, null, null, null, "_id ASC"));
        }

        @Override
        public int size() {
            return countRows(db);
        }

        @Override
        public JSONObject peek() {
            // Returns only the newest row, using _id descending with a limit of 1. The result is
            // null when the log is empty or when that row is not valid JSON.
            List<JSONObject> rows = rows(db.query(LOG_TABLE, new String[] {LOG_BODY}, null, null, null, null,
                    "_id DESC", "1"));
            return rows.isEmpty() ? null : rows.get(0);
        }

        private static List<JSONObject> rows(Cursor c) {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            try {
                while (c.moveToNext()) {
                    try {
                        // A body that is not valid JSON is logged and skipped, so one bad row does
                        // not fail the whole read.
                        rows.add(new JSONObject(c.getString(0)));
                    } catch (JSONException e) {
                        ApptimizeLogger.warningThrowable(TAG, "", e);
                    }
                }
            } finally {
                // The cursor is closed here, so each call needs a fresh query and the cursor must
                // not be reused.
                c.close();
            }
            return rows;
        }
    }
}
