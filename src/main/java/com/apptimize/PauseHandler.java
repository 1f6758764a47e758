/*
 * Reports an intercepted pause call to the lifecycle hooks.
 */
package com.apptimize;

import java.lang.reflect.Method;

class PauseHandler extends MethodHandler {
    final LifecycleHooks hooks;

    PauseHandler(LifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method m, Object proxy, Object[] args){
        // Only the receiver of the intercepted call is forwarded. The method and the arguments are
        // ignored.
        hooks.handlePause(proxy);
    }

}
