/*
 * The private constructor means only this class can create instances.
 */
package com.apptimize;

/** Marks the callers allowed to make the plain builders (BaseSelfBuilder, ConfigSelfBuilder). */
final class BuilderToken {
    private BuilderToken() {
    }
}
