/*
 * Records an event that was intercepted through reflection. It takes the name from args[0] and
 * metadata from args[1], and the value in args[2] is added to the metadata under a configured key.
 * Every event is recorded with the source type that was fixed at construction.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ExtraEventHandler extends MethodHandler {
    final ApptimizeConfig apptimizeMain;
    final String extraValueKey;
    final EventType source;
    final EventApiHooks hooks;

    ExtraEventHandler(EventApiHooks hooks, String extraValueKey,
            ApptimizeConfig apptimizeMain, EventType source) {
        this.hooks = hooks;
        this.extraValueKey = extraValueKey;
        this.apptimizeMain = apptimizeMain;
        this.source = source;
    }

    @Override
    public void invoke(Method m, Object proxy, Object[] args) {
        boolean toggleState = EventApiHooks.toggleState;
        String eventName = (String) args[0];
        Map<String, Object> metadata = (Map<String, Object>) args[1];
        if (null == metadata) {
            metadata = new HashMap<>();
        }
        // Copying the map means the caller's map is never modified. A null map becomes an empty
        // one.
        metadata = new HashMap<>(metadata);

        if (args[2] != null) {
            // A non-null extra value overwrites any entry that already exists under extraValueKey.
            // A null extra leaves the metadata unchanged.
            metadata.put(extraValueKey, args[2]);
        }

        apptimizeMain.recordEvent(eventName, source, metadata);
        if (ApptimizeLogger.traceEnabled) {
            EventApiHooks.toggleState = !toggleState;
        }
    }

}
