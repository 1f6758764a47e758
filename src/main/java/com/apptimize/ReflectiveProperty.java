package com.apptimize;

import java.lang.reflect.Method;

public interface ReflectiveProperty<T,V> {
    Method getMethod() throws NoSuchMethodException;

    Class<V> getValueType();

    void setValue(V instance, T value);
    T getValue(V instance);
}
