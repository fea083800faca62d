/*
 * Runnable that pairs a tracked screen with one view node; running it calls release on that node.
 */
package com.apptimize;

class NodeFinishTask implements Runnable {

    final TrackedScreen owner;

    final ViewNodeContract node;

    NodeFinishTask(TrackedScreen owner, ViewNodeContract node) {
        this.owner = owner;
        this.node = node;
    }

    public void run() {
        this.node.release();
    }
}
