/*
 * Callback that receives a reflected method, the object it acts on and extra data, and returns an
 * object as the result.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface MethodInterceptor {

    public Object invoke(Method method, Object thiz, Object data);
}
