package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

// Calls a static method for generated code, with as many of the given arguments as it takes.
final class CallDispatcher {
    private CallDispatcher() {
    }

    static Object dispatch(Object target, Object... args) {
        Method method = (Method) target;
        try {
            return method.invoke(null, Arrays.copyOf(args, method.getParameterTypes().length));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
