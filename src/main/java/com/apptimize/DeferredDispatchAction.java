package com.apptimize;

/** Writes the storage's pending values to disk. */
class DeferredDispatchAction implements Runnable {
    final DeferredDispatchTask task;

    DeferredDispatchAction(DeferredDispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.flush();
    }
}
