/*
 * Reports an intercepted resume call to the lifecycle hooks.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ResumeHandler extends MethodHandler {
    final LifecycleHooks hooks;

    ResumeHandler(LifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method m, Object proxy, Object[] args){
        // Only the intercepted receiver is forwarded. The arguments are ignored.
        hooks.handleResume(proxy);
    }
}
