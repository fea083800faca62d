package com.apptimize;

class NodeFinishTask implements Runnable {

    /* self */
    final TrackedScreen owner;

    /* fields */
    final ViewNodeContract node;

    /* constructors */
    NodeFinishTask(TrackedScreen owner, ViewNodeContract node) {
        super();
        this.owner = owner;
        this.node = node;
    }

    public void run() {
        this.node.release();
    }
}
