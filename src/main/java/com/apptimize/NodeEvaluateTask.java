/*
 * Runnable that pairs a tracked screen with one view node; running it calls refreshTree on that
 * node.
 */
package com.apptimize;

class NodeEvaluateTask implements Runnable {

    final TrackedScreen owner;

    final ViewNodeContract node;

    NodeEvaluateTask(TrackedScreen owner, ViewNodeContract node) {
        this.owner = owner;
        this.node = node;
    }

    public void run() {
        this.node.refreshTree();
    }
}
