package com.apptimize;

public class TriggerDelegate {

    public TriggerDelegate(Counters _counters) {
        counters = _counters;
    }

    public void triggerSync() {
        counters.trigger();
    }

    final Counters counters;
}
