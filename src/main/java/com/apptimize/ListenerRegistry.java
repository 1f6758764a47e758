package com.apptimize;

/** The listeners an ApptimizeSession2 is given at its start (none are called yet). */
final class ListenerRegistry {
}
