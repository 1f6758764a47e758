/*
 * Holds a nullable user id; reads are synchronized so that they take the object's lock.
 */
package com.apptimize;

/**
 * Holds the id of the app's current user (null when none is set).
 */
final class Clock {
    private Long user;

    synchronized Long currentUser() {
        return user;
    }
}
