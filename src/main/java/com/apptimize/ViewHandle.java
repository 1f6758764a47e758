package com.apptimize;

/**
 * A page-like object (a fragment, say) that owns a view tree of its own.
 */
final class ViewHandle {
    private final Object target;

    ViewHandle(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }
}
