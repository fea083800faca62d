/*
 * Per-thread Boolean that reads FALSE in each thread until that thread sets it. It also keeps a
 * reference to a config provider.
 */
package com.apptimize;

class ThreadLocalFlag extends ThreadLocal<Boolean> {
    final ConfigProvider provider;

    ThreadLocalFlag(ConfigProvider configProvider) {
        this.provider = configProvider;
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
