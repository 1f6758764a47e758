/*
 * Routes calls of hooked methods to per-method handlers. register stores a handler and asks the
 * engine to send calls of that method here; invoke looks the handler up and runs it. Calls on
 * views are skipped while the activity in front is untracked. A RuntimeException from a handler is
 * logged and not passed back to the hooked code.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's side of the native hook engine: it holds the handler of each hooked method and is the
 * interceptor the engine calls when a hooked method runs. The engine itself is native; it makes
 * itself known by setting {@link #engine}. Without it nothing is hooked.
 */
final class NativeLibraryLoader implements MethodInterceptor {
    private static final String TAG = NativeLibraryLoader.class.getSimpleName();

    /** The native hook engine: after hook(), each call of target is handed to the interceptor. */
    interface Engine {
        void hook(Method target, MethodInterceptor interceptor);
    }

    /**
     * Set from outside this class and read on any thread without locking.
     */
    static volatile Engine engine;
    private static volatile boolean trackedActivity;

    private final Map<Method, MethodHandler> handlers = new ConcurrentHashMap<Method, MethodHandler>();

    /** @return true when the hook engine is loaded: logged throwables then keep only their top frames */
    static boolean isTrimmingEnabled() {
        return engine != null;
    }

    /** The activity in front is one the SDK tracks: calls on its views are handled. */
    static void onTrackedActivity() {
        trackedActivity = true;
    }

    static void onUntrackedActivity() {
        trackedActivity = false;
    }

    /** @return false when there is no hook engine */
    boolean register(Method target, MethodHandler handler) {
        Engine current = engine;
        // Read into a local once, so a concurrent change cannot split the null check from the hook
        // call.
        if (current == null) {
            ApptimizeLogger.debug(TAG, target.toString());
            return false;
        }
        // The handler is stored before hook runs, so a call that arrives right after hooking finds
        // it.
        handlers.put(target, handler);
        current.hook(target, this);
        return true;
    }

    @Override
    public Object invoke(Method method, Object thiz, Object data) {
        MethodHandler handler = handlers.get(method);
        // A method without a handler, or a view call while no tracked activity is in front, is
        // dropped, and null is returned.
        if (handler == null || (thiz instanceof View && !trackedActivity)) {
            return null;
        }
        // A single argument that is not an array is wrapped, so handlers always get an Object[].
        // An Object[] passed as data is taken as the argument list itself.
        Object[] args = data instanceof Object[] ? (Object[]) data : new Object[] { data };
        try {
            handler.invoke(method, thiz, args);
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are caught; Errors still propagate.
            ApptimizeLogger.errorThrowable(TAG, method.toString(), e);
        }
        return null;
    }
}
