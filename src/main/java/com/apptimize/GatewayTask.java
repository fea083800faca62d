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
        SdkState.execute(ExperimentManager.logTag, new GatewayAction(this));
    }
}
