package com.apptimize;

/**
 * Tells the run listener, off the caller's thread, that an experiment ran.
 */
class ExperimentRunNotifier implements Runnable {
    private final ExperimentManager owner;
    private final ExperimentInfo experiment;
    private final boolean isNewAssignment;

    ExperimentRunNotifier(ExperimentManager owner, ExperimentInfo experiment, boolean isNewAssignment) {
        this.owner = owner;
        this.experiment = experiment;
        this.isNewAssignment = isNewAssignment;
    }

    @Override
    public void run() {
        owner.fireExperimentRun(experiment, isNewAssignment);
    }
}
