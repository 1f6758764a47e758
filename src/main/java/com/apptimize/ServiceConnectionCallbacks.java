/*
 * ServiceConnection for the bridge: on connect it wraps the binder in a Messenger, stores it on
 * the bridge and then sends the registration; on disconnect it has the bridge reset its
 * connection.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The {@link ServiceBridge}'s connection to the library's service: registers this process once bound.
 */
final class ServiceConnectionCallbacks implements ServiceConnection {
    final ServiceBridge bridge;

    ServiceConnectionCallbacks(ServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stored first so the registration sent just after can use it.
        bridge.serviceMessenger = new Messenger(service);
        bridge.sendRegistration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bridge.resetConnection();
    }
}
