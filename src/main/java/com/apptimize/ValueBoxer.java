package com.apptimize;

import java.lang.reflect.Method;

// Stand-in for the absent hook payload: the dispatcher over the class it would load.
class ValueBoxer implements Observer {
    final Class<?> hooksClass;
    final ConfigProvider configProvider;

    ValueBoxer(Class<?> hooksClass, ConfigProvider configProvider) {
        this.hooksClass = hooksClass;
        this.configProvider = configProvider;
    }

    boolean prefersPrimaryPayload() {
        return false;
    }

    // Without the payload there is no engine to start, so init stops here.
    @Override
    public boolean start(boolean disableMediaPipe) {
        return false;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void register(Method method, int argCount, boolean func) {
    }
}
