/*
 * Takes the activity out of a hooked call and passes it to onActivity; subclasses only decide what
 * to do with it.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Handler of a hooked call that concerns an activity: the receiver, or else the first argument. */
abstract class ActivityEventHandler extends MethodHandler {

    protected abstract void onActivity(Activity activity);

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        // The receiver takes priority over the arguments. A call with neither an Activity receiver
        // nor an Activity first argument is ignored, and null args counts as no arguments.
        if (proxy instanceof Activity) {
            onActivity((Activity) proxy);
        } else if (args != null && args.length > 0 && args[0] instanceof Activity) {
            onActivity((Activity) args[0]);
        }
    }
}
