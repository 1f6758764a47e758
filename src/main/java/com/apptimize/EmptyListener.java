package com.apptimize;

/**
 * Provides empty implementations of the lifecycle callbacks.
 */
public class EmptyListener extends LifecycleListenerBase {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
