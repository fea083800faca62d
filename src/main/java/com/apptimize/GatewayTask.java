package com.apptimize;

class GatewayTask implements Runnable {

    /* self */
    final ExperimentManager owner;

    /* constructors */
    GatewayTask(ExperimentManager owner) {
        super();
        this.owner = owner;
    }

    public void run() {
        SdkState.runGuarded(ExperimentManager.logTag, new GatewayAction(this));
    }
}
