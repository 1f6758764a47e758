/*
 * Reports two independent flags: whether logging is muted and whether the library is disabled.
 */
package com.apptimize;

/** Whether the library's logging is muted or the library disabled. */
interface RuntimeState {
    boolean isMuted();

    boolean isDisabled();
}
