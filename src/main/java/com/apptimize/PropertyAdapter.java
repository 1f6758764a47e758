/*
 * Reads and writes one property on a view type, either through supplied Getter and Setter
 * functions or, when those are absent, through public methods found by reflection from the
 * property name. The setter found that way is "set" plus the Name taking the value class, and the
 * getter is "get" or "is" plus the Name. getMethod exposes that setter so callers can hook it.
 * Reflection failures in getValue and setValue come back wrapped in ApplyException.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A view property reached through its bean getter and setter (found by the property's name),
 * or through given functions.
 */
final class PropertyAdapter<T, V> implements ReflectiveProperty<T, V> {
    /** Reads a property. */
    interface Getter<V, T> {
        T get(V view);
    }

    /** Writes a property. */
    interface Setter<V, T> {
        void set(V view, T value);
    }

    private final Class<V> viewClass;
    private final Class<T> valueClass;
    private final String name;
    private final Getter<V, T> getter;
    private final Setter<V, T> setter;

    private PropertyAdapter(Class<V> viewClass, Class<T> valueClass, String name, Getter<V, T> getter, Setter<V, T> setter) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.name = name;
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * Reflective form: it has no functions, so every read and write looks up its method again on
     * each call.
     */
    static <V, T> PropertyAdapter<T, V> create(Class<V> viewClass, Class<T> valueClass, String name) {
        return new PropertyAdapter<T, V>(viewClass, valueClass, name, null, null);
    }

    /**
     * Same as create.
     */
    static <V, T> PropertyAdapter<T, V> forProperty(Class<V> viewClass, Class<T> valueClass, String name) {
        return create(viewClass, valueClass, name);
    }

    /** A property written and read by functions; it has no setter to hook. */
    static <V, T> PropertyAdapter<T, V> of(Class<V> viewClass, Getter<V, T> getter, Setter<V, T> setter) {
        // The name and value class are null, so getMethod throws NoSuchMethodException. setValue
        // and getValue avoid it only while both functions are given.
        return new PropertyAdapter<T, V>(viewClass, null, null, getter, setter);
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        if (name == null) {
            throw new NoSuchMethodException(viewClass.getName());
        }
        // getMethod matches the parameter type exactly, so a property named "alpha" with
        // Float.class finds setAlpha(Float), not setAlpha(float).
        return viewClass.getMethod("set" + capitalized(), valueClass);
    }

    @Override
    public Class<V> getViewType() {
        return viewClass;
    }

    @Override
    public void setValue(V instance, T value) {
        if (setter != null) {
            setter.set(instance, value);
            return;
        }
        // Any failure, whether a missing setter, an exception thrown by the setter itself, or a
        // wrong argument type, is rethrown as ApplyException.
        try {
            getMethod().invoke(instance, value);
        } catch (Exception e) {
            throw new ApplyException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(V instance) {
        if (getter != null) {
            return getter.get(instance);
        }
        try {
            return (T) getterMethod().invoke(instance);
        } catch (Exception e) {
            throw new ApplyException(e);
        }
    }

    private Method getterMethod() throws NoSuchMethodException {
        try {
            // For "enabled", getEnabled is tried first, then isEnabled. If both are missing, the
            // second NoSuchMethodException escapes and getValue wraps it in ApplyException.
            return viewClass.getMethod("get" + capitalized());
        } catch (NoSuchMethodException e) {
            return viewClass.getMethod("is" + capitalized());
        }
    }

    private String capitalized() {
        // Only the first character is upper-cased, so "paddingRight" becomes "PaddingRight"; an
        // empty name is returned unchanged.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
