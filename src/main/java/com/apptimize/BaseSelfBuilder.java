/*
 * Concrete BaseBuilder whose self() returns this, created only through the BuilderToken
 * constructor.
 */
package com.apptimize;

class BaseSelfBuilder extends BaseBuilder<BaseSelfBuilder> {
    private BaseSelfBuilder() {
    }

    @Override
    protected BaseSelfBuilder self() {
        return this;
    }

    BaseSelfBuilder(BuilderToken token) {this();}
}
