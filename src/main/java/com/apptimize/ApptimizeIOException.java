/*
 * An IOException subtype that carries only a message string.
 */
package com.apptimize;

import java.io.IOException;

public class ApptimizeIOException extends IOException {
    public ApptimizeIOException(String msg) {
        super(msg);
    }
}
