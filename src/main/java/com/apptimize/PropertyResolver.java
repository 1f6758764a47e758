/*
 * Holds bindings in registration order, plus an index from each bound setter Method to its
 * bindings, so a hooked setter call can be traced back to the properties it changes. Registering
 * with a ReflectiveProperty looks up the property's setter and hands it, with this resolver, to
 * the binding's bindMethod. bind records the method in the index and asks the NodeFactory to hook
 * it. Lookups by view scan newest first, and all list access happens under this object's lock.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The registry of view property bindings, by name and view type, and of the setters bound to them.
 */
final class PropertyResolver {
    private final List<ViewBinding<?, ?, ?>> bindings = new ArrayList<ViewBinding<?, ?, ?>>();
    private final Map<Method, List<ViewBinding<?, ?, ?>>> bindingsByMethod = new HashMap<Method, List<ViewBinding<?, ?, ?>>>();
    private NodeFactory nodeFactory;

    void setNodeFactory(NodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    synchronized void addBinding(ViewBinding<?, ?, ?> binding) {
        bindings.add(binding);
    }

    /** Adds a binding whose value app code sets through {@code setter}, and hooks the setter. */
    synchronized void addBinding(ViewBinding<?, ?, ?> binding, ReflectiveProperty<?, ?> property) {
        addBinding(binding);
        try {
            // A property whose setter cannot be found is still registered; it only gets no hook,
            // and the failure is logged with the binding's name.
            binding.bindMethod(this, property.getMethod());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.warningThrowable(PropertyResolver.class.getSimpleName(), binding.getName(), e);
        }
    }

    /** Binds {@code method} as a setter of {@code binding}'s property. */
    <S, T, V> void bind(ViewBinding<S, T, V> binding, Method method) {
        // Only the bookkeeping is locked; hooking happens outside the lock. There is no duplicate
        // check, so binding the same binding to a method twice lists it twice for that method.
        synchronized (this) {
            binding.addMethod(method);
            List<ViewBinding<?, ?, ?>> list = bindingsByMethod.get(method);
            if (list == null) {
                list = new ArrayList<ViewBinding<?, ?, ?>>();
                bindingsByMethod.put(method, list);
            }
            list.add(binding);
        }
        // A method bound before setNodeFactory is called is indexed but not hooked by this call.
        if (nodeFactory != null) {
            nodeFactory.hook(method);
        }
    }

    synchronized List<ViewBinding<?, ?, ?>> getBindings(Method method) {
        final List<ViewBinding<?, ?, ?>> list = bindingsByMethod.get(method);
        // The result is always a fresh copy, so callers can iterate or change it without the lock;
        // an unbound method gives an empty list, never null.
        return list == null ? new ArrayList<ViewBinding<?, ?, ?>>() : new ArrayList<ViewBinding<?, ?, ?>>(list);
    }

    /** The binding named {@code name} that applies to the view (the latest registered), null if none. */
    synchronized ViewBinding<?, ?, ?> getBinding(View view, String name) {
        // Scanning backwards lets a later registration win over an earlier one of the same name.
        // For example, a binding for a View subclass added after a View-wide one is chosen for
        // views of that subclass.
        for (int i = bindings.size() - 1; i >= 0; i--) {
            final ViewBinding<?, ?, ?> binding = bindings.get(i);
            if (binding.getName().equals(name) && binding.getMapper().getViewType().isInstance(view)) {
                return binding;
            }
        }
        return null;
    }

    /** The present values of the view's properties, one JSON object each. */
    synchronized JSONArray describeProperties(View view) {
        final JSONArray result = new JSONArray();
        for (ViewBinding<?, ?, ?> binding : bindings) {
            if (!binding.getMapper().getViewType().isInstance(view)) {
                continue;
            }
            // An exception while reading one property is logged at debug level and that property
            // is left out, so one failing getter does not lose the rest; a null description is
            // also left out.
            try {
                final JSONObject json = binding.toJson(view);
                if (json != null) {
                    result.put(json);
                }
            } catch (Exception e) {
                ApptimizeLogger.debug(PropertyResolver.class.getSimpleName(), binding.getName());
            }
        }
        return result;
    }
}
