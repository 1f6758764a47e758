package com.apptimize;

/** Whether verbose logging of the metadata walk is on. */
interface VerboseSetting {
    boolean getValue();
}
