/*
 * The fixed set of internal fault kinds that can be reported.
 */
package com.apptimize;

/** Internal faults the SDK reports through Config.getDiagnostics(). */
enum DiagnosticEvent {
    ERROR,
    JSON_ERROR,
    INVALID_VARIABLE,
    ATTRIBUTE_SAVE_FAILED,
    CERTIFICATE_MISMATCH,
    PLATFORM_PROPERTY_UNAVAILABLE,
    PREVIOUS_CRASH
}
