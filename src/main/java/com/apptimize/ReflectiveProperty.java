/*
 * Reflective get and set access to a T-typed value on a V-typed view, exposing the underlying
 * Method.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ReflectiveProperty<T,V> {
    Method getMethod() throws NoSuchMethodException;

    Class<V> getViewType();

    void setValue(V instance, T value);
    T getValue(V instance);
}
