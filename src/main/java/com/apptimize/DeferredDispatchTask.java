package com.apptimize;

class DeferredDispatchTask implements Runnable {

    /* self */
    final StorageFactory owner;

    /* constructors */
    DeferredDispatchTask(StorageFactory owner) {
        super();
        this.owner = owner;
    }

    public void run() {
        SdkState.runGuarded(StorageFactory.logTag, new DeferredDispatchAction(this));
    }
}
