package com.apptimize;

import android.view.View;

class DispatchListener implements MonitorListener {
    final ActivityViewTracker outer;

    DispatchListener(ActivityViewTracker outer) {
        this.outer = outer;
    }

    @Override
    public void onDispatchView(ViewHandle monitor, View view) {
        outer.scheduleViewUpdate(monitor, view);
    }

    @Override
    public void onDispatch(ViewHandle monitor) {
        outer.removeViewEntry(monitor);
    }

}
