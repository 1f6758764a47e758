package com.apptimize;

/**
 * Run when replaying another process's change here gave another checksum than there: loads the state anew.
 */
final class VariantChangeTask implements Runnable {
    final ServiceBridge bridge;
    final String key;
    final String name;
    final Object[] args;
    final long expected;
    final long actual;

    VariantChangeTask(ServiceBridge bridge, String key, String name, Object[] args, long expected, long actual) {
        this.bridge = bridge;
        this.key = key;
        this.name = name;
        this.args = args;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        bridge.manager.getTimer(key).getState().refresh();
    }
}
