package com.apptimize;

// Runs a RepeatingTask's action: records the run and keeps a failure from ending the schedule.
class SafeRunnable implements Runnable {
    private static final String TAG = RepeatingTask.class.getSimpleName();
    final RepeatingTask owner;
    final Runnable action;

    SafeRunnable(RepeatingTask owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        synchronized (owner) {
            owner.lastRunTime = System.currentTimeMillis();
        }
        SdkState.runGuarded(TAG, action);
    }
}
