package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Tells its listeners, on the main thread, that tracked views should be looked at again.
class ListenerHub {
    private final Counters counters;
    private final List<HubListener> listeners = new CopyOnWriteArrayList<>();

    ListenerHub(Counters counters, ConfigProvider configProvider) {
        this.counters = counters;
    }

    void addListener(HubListener listener) {
        listeners.add(listener);
    }

    void dispatch() {
        for (HubListener listener : listeners) {
            counters.execute(listener);
        }
    }
}
