/*
 * Public wrapper that exposes only Counters.trigger, through triggerSync.
 */
package com.apptimize;

public class TriggerDelegate {

    public TriggerDelegate(Counters counters) {
        this.counters = counters;
    }

    public void triggerSync() {
        counters.trigger();
    }

    final Counters counters;
}
