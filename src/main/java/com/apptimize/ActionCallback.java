package com.apptimize;

/**
 * This interface is a representation of 'void f()'
 */
public interface ActionCallback {
    void execute();
}
