package com.apptimize;

/** Holds the event log's executor until the SDK has finished starting. */
class StartTask implements Runnable {
    final EventSyncManager owner;

    StartTask(EventSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.readyLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
