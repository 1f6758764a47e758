/*
 * A plain mutable holder whose signature stays null until a collector fills it.
 */
package com.apptimize;

/** Identity of the device the SDK runs on; signature is a hex digest of its hardware and build. */
final class DeviceInfo {
    String signature;
}
