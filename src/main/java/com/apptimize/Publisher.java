/*
 * Synchronous fan-out: publish calls each subscribed listener in subscription order on the
 * caller's thread. The copy-on-write list lets listeners subscribe during a publish without
 * affecting the publish in progress.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published value to its subscribed listeners.
 */
class Publisher<T> {
    private final List<EventListener<? super T>> listeners = new CopyOnWriteArrayList<EventListener<? super T>>();

    public void subscribe(EventListener<? super T> listener) {
        listeners.add(listener);
    }

    public void publish(T value) {
        for (EventListener<? super T> listener : listeners) {
            listener.onEvent(value);
        }
    }
}
