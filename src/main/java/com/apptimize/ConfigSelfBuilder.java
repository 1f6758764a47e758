/*
 * Concrete ConfigBuilder whose self() returns this, created only through the BuilderToken
 * constructor.
 */
package com.apptimize;

class ConfigSelfBuilder extends ConfigBuilder<ConfigSelfBuilder> {
    private ConfigSelfBuilder() {
    }

    @Override
    protected ConfigSelfBuilder self() {
        return this;
    }

    ConfigSelfBuilder(BuilderToken token) {this();}
}
