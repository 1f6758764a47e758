package com.apptimize;

import android.view.View;

class DispatchListener implements MonitorListener {
    final MonitorRegistry outer;

    private DispatchListener(MonitorRegistry outer) {
        this.outer = outer;
    }

    @Override
    public void onDispatchView(ViewMonitor monitor, View view) {
        outer.dispatchView(monitor, view);
    }

    @Override
    public void onDispatch(ViewMonitor monitor) {
        outer.dispatch(monitor);
    }

}
