package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class ReflectionUtil {
    private ReflectionUtil() {}

    /**
     * Finds the method declared by the class or by its nearest superclass that declares it.
     */
    static Method findMethod(Class<?> cls, String name, Class<?>... params) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean hasField(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return false;
    }

    static boolean hasTag(View view, String tag) {
        return tag.equals(view.getTag());
    }
}
