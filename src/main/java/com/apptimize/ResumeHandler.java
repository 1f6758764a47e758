package com.apptimize;

import java.lang.reflect.Method;

class ResumeHandler extends MethodHandler {
    final LifecycleHooks outer;

    ResumeHandler(LifecycleHooks outer) {
        this.outer = outer;
    }

    @Override
    public void invoke(Method m, Object proxy, Object[] args){
        outer.handleResume(proxy);
    }
}
