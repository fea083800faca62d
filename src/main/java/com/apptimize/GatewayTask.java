/*
 * Runnable that passes a GatewayAction built around this task to SdkState.runGuarded under the
 * experiment manager's log tag.
 */
package com.apptimize;

class GatewayTask implements Runnable {

    final ExperimentManager owner;

    GatewayTask(ExperimentManager owner) {
        this.owner = owner;
    }

    public void run() {
        SdkState.runGuarded(ExperimentManager.logTag, new GatewayAction(this));
    }
}
