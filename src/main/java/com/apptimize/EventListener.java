/*
 * A single abstract callback that takes the published value of type T.
 */
package com.apptimize;

/**
 * Receiver of the values a {@link Publisher} publishes.
 */
abstract class EventListener<T> {
    public abstract void onEvent(T arg);
}
