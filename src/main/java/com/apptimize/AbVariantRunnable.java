/*
 * Wraps one call to Connection.notifyRunListener in a Runnable. The variant and first-run flag are
 * fixed when the object is built, so the call can run later on any executor.
 */
package com.apptimize;

class AbVariantRunnable implements Runnable {
    final Connection connection;
    final Experiment2 abVariant;
    final boolean firstRun;

    AbVariantRunnable(Connection connection, Experiment2 abVariant, boolean firstRun) {
        this.connection = connection;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.connection.notifyRunListener(this.abVariant, this.firstRun);
    }
}
