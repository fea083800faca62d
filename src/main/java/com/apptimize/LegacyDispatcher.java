package com.apptimize;

// Stand-in for the absent hook payload: the dispatcher used before API 21.
class LegacyDispatcher extends ValueBoxer {
    LegacyDispatcher(Class<?> hooksClass, ConfigProvider configProvider) {
        super(hooksClass, configProvider);
    }
}
