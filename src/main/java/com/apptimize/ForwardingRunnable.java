package com.apptimize;

class ForwardingRunnable implements Runnable {
    final DispatchTask helper;

    ForwardingRunnable(DispatchTask activityHelper) {
        helper = activityHelper;
    }

    @Override
    public void run() {
        helper.dispatcher.runTracked(helper.runnable);
    }
}
