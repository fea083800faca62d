/*
 * When run, it flushes the experiment store held by the task it was given.
 */
package com.apptimize;

/** The state sync that ExperimentManager.scheduleSync() queues. */
class DeferredStartAction implements Runnable {
    final DeferredStartTask task;

    DeferredStartAction(DeferredStartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.experimentStore.flush();
    }
}
