/*
 * Unchecked and carries only a message, with no cause.
 */
package com.apptimize;

/** Thrown when the app hands the SDK a bad configuration (unknown setting, bad value). */
public class ApptimizeException2 extends RuntimeException {
    public ApptimizeException2(String message) {
        super(message);
    }
}
