package com.apptimize;

import java.lang.reflect.Method;

class PauseHandler extends MethodHandler {
    final LifecycleHooks outer;

    PauseHandler(LifecycleHooks outer) {
        this.outer = outer;
    }

    @Override
    public void invoke(Method m, Object proxy, Object[] args){
        outer.handlePause(proxy);
    }

}
