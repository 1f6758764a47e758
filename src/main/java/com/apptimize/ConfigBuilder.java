/*
 * Passes its self type T on to TypedRecordBuilder and adds nothing but the serialization id.
 */
package com.apptimize;

/** Base of the plain ConfigSelfBuilder: a typed record without fields of its own. */
abstract class ConfigBuilder<T extends ConfigBuilder<T>> extends TypedRecordBuilder<T> {
    private static final long serialVersionUID = 0L;
}
