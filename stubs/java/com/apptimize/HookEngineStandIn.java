package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native hook engine (which is not part of this project): it remembers the
 * methods the SDK hooks, and fire() plays a call of a hooked method into the SDK's own
 * MethodInterceptor, as the native engine does when the app calls that method.
 */
public final class HookEngineStandIn implements NativeLibraryLoader.Engine {
    private final Map<Method, MethodInterceptor> hooked = new ConcurrentHashMap<Method, MethodInterceptor>();

    /** Makes this stand-in the SDK's hook engine. */
    public static HookEngineStandIn install() {
        HookEngineStandIn engine = new HookEngineStandIn();
        NativeLibraryLoader.engine = engine;
        return engine;
    }

    public static void uninstall() {
        NativeLibraryLoader.engine = null;
    }

    @Override
    public void hook(Method target, MethodInterceptor interceptor) {
        hooked.put(target, interceptor);
    }

    public boolean isHooked(Method target) {
        return hooked.containsKey(target);
    }

    /** A call of target on receiver with args: handed to the interceptor if target is hooked. */
    public Object fire(Method target, Object receiver, Object... args) {
        MethodInterceptor interceptor = hooked.get(target);
        if (interceptor == null) {
            return null;
        }
        return interceptor.invoke(target, receiver, args);
    }
}
