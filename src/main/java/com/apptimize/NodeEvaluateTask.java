package com.apptimize;

class NodeEvaluateTask implements Runnable {

    /* self */
    final NodeEvaluationHandler owner;

    /* fields */
    final ViewNodeContract node;

    /* constructors */
    NodeEvaluateTask(NodeEvaluationHandler owner, ViewNodeContract node) {
        super();
        this.owner = owner;
        this.node = node;
    }

    public void run() {
        this.node.evaluate();
    }
}
