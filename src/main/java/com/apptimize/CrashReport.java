package com.apptimize;

/** What is known of a crash of an earlier run; a new one means none is pending. */
final class CrashReport {
}
