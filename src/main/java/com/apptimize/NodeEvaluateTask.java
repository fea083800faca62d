package com.apptimize;

class NodeEvaluateTask implements Runnable {

    /* self */
    final TrackedScreen owner;

    /* fields */
    final ViewNodeContract node;

    /* constructors */
    NodeEvaluateTask(TrackedScreen owner, ViewNodeContract node) {
        super();
        this.owner = owner;
        this.node = node;
    }

    public void run() {
        this.node.refreshTree();
    }
}
