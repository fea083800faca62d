/*
 * Runnable that, when run, schedules a ScheduledAction built around this task on the Counters
 * instance given at construction.
 */
package com.apptimize;

class SchedulerTask implements Runnable {

    final ScreenshotReporter owner;

    final Counters scheduler;

    SchedulerTask(ScreenshotReporter owner, Counters scheduler) {
        this.owner = owner;
        this.scheduler = scheduler;
    }

    public void run() {
        this.scheduler.schedule(new ScheduledAction(this));
    }
}
