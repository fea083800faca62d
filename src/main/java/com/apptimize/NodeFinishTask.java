package com.apptimize;

class NodeFinishTask implements Runnable {

    /* self */
    final NodeFinishHandler owner;

    /* fields */
    final ViewNodeContract node;

    /* constructors */
    NodeFinishTask(NodeFinishHandler owner, ViewNodeContract node) {
        super();
        this.owner = owner;
        this.node = node;
    }

    public void run() {
        this.node.finish();
    }
}
