/*
 * Runs as a task that asks the refresh task's socket connection to reconnect.
 */
package com.apptimize;

class RefreshRunnable implements Runnable {
    final RefreshTask task;

    RefreshRunnable(RefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.connection.reconnect();
    }
}
