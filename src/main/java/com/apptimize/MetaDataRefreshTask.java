/*
 * Runnable that captures the arguments for one connection.trackEvent call and makes that call when
 * run, so it can be handed to an executor. All fields are final, so each run passes the same
 * values.
 */
package com.apptimize;

@SuppressWarnings("WeakerAccess")
class MetaDataRefreshTask implements Runnable {

    final Connection connection;
    final Experiment metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    MetaDataRefreshTask(final Connection connection, final Experiment metaData, final String urlHash, final String etag, final boolean force) {
        this.connection = connection;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        connection.trackEvent(metaData, urlHash, etag, force);
    }
}
