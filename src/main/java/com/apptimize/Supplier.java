/*
 * Generic interface that gives a value each time getValue is called.
 */
package com.apptimize;

/** Gives a value computed when asked. */
interface Supplier<T> {
    T getValue();
}
