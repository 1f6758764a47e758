package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads a DataStore inside one transaction: the rows of its log (newest, count, all) or a value of its
 * key-value side. flush() marks the transaction successful; clear() ends it.
 */
interface StorageCursor {
    /** Ends the transaction. */
    void clear();

    /** @return the value stored under the key, or null */
    String getValue(String key);

    /** Marks the transaction successful. */
    void flush();

    /** @return every row of the log, oldest first */
    List<JSONObject> getEntries();

    /** @return the number of rows in the log */
    int size();

    /** @return the newest row of the log, or null when it is empty */
    JSONObject peek();
}
