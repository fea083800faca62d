package com.apptimize;

import java.lang.reflect.Method;

/**
 * Replaces the result of a hooked method.
 */
interface MethodReplacer extends NetworkComponent {
    Object replace(Method method, Object instance, Object outerValue);
}
