/*
 * invoke throws UnsupportedOperationException unless a subclass overrides it, and invokeWithExtra
 * drops the extra value and calls invoke.
 */
package com.apptimize;

import java.lang.reflect.Method;

public abstract class ReflectiveCallback {
    public static boolean fastPath;
    public static boolean suppressed;

    public void invoke(Method method, Object receiver, Object[] args) {
        throw new UnsupportedOperationException();
    }

    public void invokeWithExtra(Method method, Object receiver, Object[] args, Object extra) {
        invoke(method, receiver, args);
    }
}
