/*
 * Builds a ProcessSyncHandler when the service is created, from the shared ConfigHolder's event
 * source and callback host, and installs it as that source's local handler. Bound clients get the
 * handler's Messenger binder. Android runs onCreate before onBind, so the handler is always set
 * when a binder is asked for.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The library's own bound service: the hub through which the app's processes keep their library state the same.
 */
public class ApptimizeService extends Service {
    private ProcessSyncHandler handler;
    private EventSource source;

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigHolder holder = ConfigHolder.getInstance();
        source = holder.getEventSource();
        handler = new ProcessSyncHandler(source, this, holder.getCallbackHost());
        source.setLocalHandler(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return handler.getMessenger().getBinder();
    }

    @Override
    public void onDestroy() {
        // The handler is cleared only if this service's own handler is still installed, so a
        // handler set on the source since then stays in place.
        if (source.getLocalHandler() == handler) {
            source.setLocalHandler(null);
        }
        super.onDestroy();
    }
}
