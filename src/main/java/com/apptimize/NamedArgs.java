package com.apptimize;

/**
 * Holds a name together with an array of arguments.
 */
class NamedArgs {
    private String name;
    private Object[] args;

    public NamedArgs(String name, Object[] args) {
        this.name = name;
        this.args = args;
    }
}
