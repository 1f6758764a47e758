/*
 * Writes one override again while the monitor's updating flag is raised, and restores the flag's
 * previous value afterwards even if the write throws.
 */
package com.apptimize;

import android.view.View;

/**
 * Writes a monitor's override value of one binding to its view again.
 */
final class ApplyTask implements Runnable {
    private final ViewMonitor monitor;
    private final ViewBinding<?, ?, ?> binding;
    private final View view;

    ApplyTask(ViewMonitor monitor, ViewBinding<?, ?, ?> binding, View view) {
        this.monitor = monitor;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        // The old value is restored, not reset to false, so a task run inside another update
        // leaves the flag raised for that update.
        final boolean cached = monitor.updating;
        monitor.updating = true;
        try {
            // A binding whose override was removed after this task was queued is skipped;
            // containsKey lets a null override still be written.
            if (monitor.overrides.containsKey(binding)) {
                binding.writeValue(view, monitor.overrides.get(binding));
            }
        } finally {
            monitor.updating = cached;
        }
    }
}
