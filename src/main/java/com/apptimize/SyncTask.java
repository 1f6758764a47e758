/*
 * Runnable that saves the owner's attributes only on the worker's thread. Run anywhere else, it
 * posts itself to the worker and then takes the other branch when it runs there.
 */
package com.apptimize;

/** Saves an AttributeSyncer's values, on the worker thread. */
final class SyncTask implements Runnable {
    private final AttributeSyncer owner;

    SyncTask(AttributeSyncer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        EventSource worker = owner.settings.getWorker();
        if (worker.isOnThread()) {
            owner.saveAttributes();
        } else {
            worker.post(this);
        }
    }
}
