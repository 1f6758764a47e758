/*
 * Wraps one SQLite transaction over the DataStore log. The constructor begins it; add inserts rows
 * keyed by their parsed sequence, removeAll deletes the rows with matching sequences, and count
 * reads the total inside the same transaction. Callers must call setSuccessful before close for
 * the changes to be committed; close without it rolls all of them back.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Writes a DataStore's log in one transaction: rows appended, uploaded rows removed by record id. */
final class ResultListener {
    private static final String TAG = ResultListener.class.getSimpleName();
    private final SQLiteDatabase db;

    ResultListener(SQLiteDatabase db) {
        this.db = db;
        // Begun in IMMEDIATE rather than EXCLUSIVE mode, so other connections can still read while
        // it is open.
        db.beginTransactionNonExclusive();
    }

    void add(JSONObject row) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(DataStore.LOG_ID, ApptimizeSettings.parseSequence(row));
        values.put(DataStore.LOG_BODY, row.toString());
        // insertOrThrow throws SQLException for a rejected row instead of returning -1, so the
        // caller can abandon the whole transaction.
        db.insertOrThrow(DataStore.LOG_TABLE, null, values);
    }

    void removeAll(List<JSONObject> rows) {
        for (JSONObject row : rows) {
            try {
                // A row whose sequence cannot be parsed is logged and skipped; the other rows are
                // still removed.
                db.delete(DataStore.LOG_TABLE, DataStore.LOG_ID + " = ?",
                        new String[] {String.valueOf(ApptimizeSettings.parseSequence(row))});
            } catch (JSONException e) {
                ApptimizeLogger.warningThrowable(TAG, "", e);
            }
        }
    }

    /** @return the number of rows in the log */
    int count() {
        return DataStore.countRows(db);
    }

    void setSuccessful() {
        db.setTransactionSuccessful();
    }

    void close() {
        db.endTransaction();
    }
}
