/*
 * Boxes the long as a Long, wraps it with ArgumentWrapper, and passes it to
 * CallDispatcher.dispatch along with six other arguments, returning the dispatch result.
 */
package com.apptimize;

public class MethodInvoker {
    public static Object callWithLong(Object target, long value, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        return CallDispatcher.dispatch(target, ArgumentWrapper.wrap(Long.valueOf(value)), arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
