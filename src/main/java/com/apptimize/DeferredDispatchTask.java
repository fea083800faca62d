/*
 * Runnable that, when run, passes a DeferredDispatchAction built around this task to
 * SdkState.runGuarded under the storage factory's log tag.
 */
package com.apptimize;

class DeferredDispatchTask implements Runnable {

    final StorageFactory owner;

    DeferredDispatchTask(StorageFactory owner) {
        this.owner = owner;
    }

    public void run() {
        SdkState.runGuarded(StorageFactory.logTag, new DeferredDispatchAction(this));
    }
}
