/*
 * Wraps a runnable so that running this task hands it to the owning Counters' execute method
 * instead of running it directly.
 */
package com.apptimize;

class CountersTask implements Runnable {
    final Counters owner;
    final Runnable task;

    CountersTask(Counters owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        owner.execute(task);
    }
}
