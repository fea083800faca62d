package com.apptimize;

import java.lang.reflect.Method;

/**
 * Leaves every hooked result as it is and takes no part in preparing a config.
 */
class BasicMethodReplacer implements MethodReplacer {
    @Override
    public Object replace(Method method, Object instance, Object outerValue) {
        return outerValue;
    }

    // Nothing to prepare for a new config.
    @Override
    public void dispatch(SyncItem item, Runnable next) {
        next.run();
    }
}
