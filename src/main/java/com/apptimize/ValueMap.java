package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * A view's property values for matching path records, and the sink of its override values.
 */
final class ValueMap implements MatchContext {
    private final PropertyResolver resolver;
    private final View view;
    private final Map<ViewBinding<?, ?, ?>, Object> overrides;

    ValueMap(PropertyResolver resolver, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.resolver = resolver;
        this.view = view;
        this.overrides = overrides;
    }

    /** The present value of the view property named {@code key}, null if there is none. */
    @Override
    public Object lookup(String key) {
        final ViewBinding<?, ?, ?> binding = resolver.getBinding(view, key);
        if (binding == null) {
            return null;
        }
        try {
            return binding.readValue(view);
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the override values with the given property changes (those the view has a binding for). */
    void setValues(List<UnitEffect> effects) {
        overrides.clear();
        for (UnitEffect effect : effects) {
            final ViewBinding<?, ?, ?> binding = resolver.getBinding(view, effect.getKey());
            if (binding != null) {
                overrides.put(binding, effect.getValue());
            }
        }
    }
}
