/*
 * TypedRecordBuilder made concrete; self() returns this, so chained setters keep this type.
 */
package com.apptimize;

public class ConcreteRecordBuilder extends TypedRecordBuilder<ConcreteRecordBuilder> {
    @Override
    public ConcreteRecordBuilder self() {
        return this;
    }
}
