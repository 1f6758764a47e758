/*
 * Chooses whether a failed fetch in a group is skipped or ends the group.
 */
package com.apptimize;

/**
 * What a group of fetches does when one fails: go on without it, or stop.
 */
enum FailurePolicy {
    CONTINUE,
    STOP
}
