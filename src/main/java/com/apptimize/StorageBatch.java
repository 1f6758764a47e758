/*
 * Wraps one SQLite transaction over a key-value table whose table and column names are passed in.
 * The transaction begins in the constructor, so every batch must end with close().
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** Writes values of a DataStore's key-value side in one transaction: kept by commit(), dropped if close() comes first. */
final class StorageBatch {
    private final SQLiteDatabase db;
    private final String table;
    private final String keyColumn;
    private final String valueColumn;

    StorageBatch(SQLiteDatabase db, String table, String keyColumn, String valueColumn) {
        this.db = db;
        this.table = table;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        db.beginTransactionNonExclusive();
    }

    void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(keyColumn, key);
        values.put(valueColumn, value);
        // With CONFLICT_REPLACE, a row that clashes on a unique constraint is replaced instead of
        // failing the insert, so put overwrites an existing key when the key column is unique.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void remove(String key) {
        // The key is bound as a parameter, so its content is never parsed as SQL.
        db.delete(table, keyColumn + " = ?", new String[] {key});
    }

    void commit() {
        db.setTransactionSuccessful();
    }

    void close() {
        db.endTransaction();
    }
}
