/*
 * Timer task behind ScreenshotReporter's delayer: each run posts a new CaptureTrigger, which holds
 * this runnable and so its reporter, to the scheduler.
 */
package com.apptimize;

class SchedulingRunnable implements Runnable {
    final ScreenshotReporter reporter;
    final Counters scheduler;

    SchedulingRunnable(ScreenshotReporter reporter, Counters scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.post(new CaptureTrigger(this));
    }

}
