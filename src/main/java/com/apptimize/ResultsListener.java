/*
 * Implementations get onResults with the stats and then onFinished; noRecord marks the case where
 * there is no metadata record.
 */
package com.apptimize;

/**
 * Told by the sync manager when experiments have been processed: the new results, then that it is finished.
 */
interface ResultsListener {
    /**
     * @param noRecord true when there is no metadata record (the stats are acknowledged without a version).
     */
    void onResults(boolean noRecord, ResultsV3 results);

    void onFinished();
}
