package com.apptimize;

class SchedulerTask implements Runnable {

    /* self */
    final ScreenshotReporter owner;

    /* fields */
    final Counters scheduler;

    /* constructors */
    SchedulerTask(ScreenshotReporter owner, Counters scheduler) {
        super();
        this.owner = owner;
        this.scheduler = scheduler;
    }

    public void run() {
        this.scheduler.schedule(new ScheduledAction(this));
    }
}
