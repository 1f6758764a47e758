/*
 * Only baseline() is declared abstract, and the variant methods are left to the subclass to add.
 */
package com.apptimize;

/**
 * A code-block test: the app subclasses it with baseline() and one public no-argument method
 * per variant; the SDK calls the method of the variant the user is in.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
