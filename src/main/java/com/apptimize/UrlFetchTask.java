/*
 * Runnable that starts a fetch of the entry's URL through the owner's connection fetcher and
 * passes a FetchCallback built from this task.
 */
package com.apptimize;

/*package*/ class UrlFetchTask implements Runnable {

    final FetchEntry entry;

    /*package*/ UrlFetchTask(final FetchEntry entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.owner.connection.fetcher.fetch(entry.url, new FetchCallback(this));
    }
}
