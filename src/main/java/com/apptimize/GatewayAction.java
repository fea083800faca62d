/*
 * Holds a GatewayTask and, when run, calls uploadEvents on that task's owner. It adds no
 * scheduling or error handling of its own.
 */
package com.apptimize;

/** The upload that ExperimentManager.scheduleUpload() queues. */
class GatewayAction implements Runnable {
    final GatewayTask task;

    GatewayAction(GatewayTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.uploadEvents();
    }
}
