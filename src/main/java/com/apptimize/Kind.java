/*
 * Three plain constants with no data; the declaration order fixes each one's ordinal.
 */
package com.apptimize;

/** The three kinds that KindOrdinalMap numbers for its switch. */
enum Kind {
    FIRST, SECOND, THIRD
}
