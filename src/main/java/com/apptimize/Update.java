package com.apptimize;

/**
 * An update posted by an {@link UpdateSender}: its value and its encrypted form, logged when run.
 */
final class Update implements Runnable {
    final UpdateSender sender;
    final String value;
    final String encrypted;

    Update(UpdateSender sender, String value, String encrypted) {
        this.sender = sender;
        this.value = value;
        this.encrypted = encrypted;
    }

    @Override
    public void run() {
        ApptimizeLogger.debug(EventSource.TAG, encrypted);
    }
}
