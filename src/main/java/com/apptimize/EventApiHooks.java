/*
 * Hooks methods of another analytics API by registering each target Method with the
 * NativeLibraryLoader, paired with a handler chosen by the call's form. Every handler gets this
 * object and the ApptimizeConfig, plus the source EventType or extra-value key where one is given.
 * Each hook method returns whatever register reports.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hooks the event calls of another analytics API present in the app and records each event in
 * the SDK's own event log, through the handler that fits the call's form: (name, properties),
 * (name, properties, extra value), or (specific name, ?, value).
 */
final class EventApiHooks {
    static boolean toggleState;

    private final ApptimizeConfig sdk;
    private final NativeLibraryLoader hooks;

    EventApiHooks(ApptimizeConfig sdk, NativeLibraryLoader hooks) {
        this.sdk = sdk;
        this.hooks = hooks;
    }

    /** Calls (String name, Map properties): recorded as METHOD events tagged with their source. */
    boolean hookSourceEvents(Method target, String methodSource) {
        return hooks.register(target, new SourceEventHandler(this, methodSource, sdk));
    }

    /** Calls (String name, Map properties, Object extra): the extra value kept under extraValueKey. */
    boolean hookExtraEvents(Method target, String extraValueKey, EventType source) {
        // Each call makes a new handler, so every hooked method keeps its own key and source.
        return hooks.register(target, new ExtraEventHandler(this, extraValueKey, sdk, source));
    }

    /** Calls (String specific name, ?, Object value). */
    boolean hookReflectiveEvents(Method target, EventType source) {
        return hooks.register(target, new ReflectiveEventHandler(this, sdk, source));
    }
}
