/*
 * Runnable that, when run, calls update on the view node it was built with.
 */
package com.apptimize;

class NodeRunnable implements Runnable {
    NodeRunnable(TrackedScreen group, ViewNodeContract node) {
        this.group = group;
        this.node = node;
    }

    @Override
    public void run() {
        node.update();
    }

    final TrackedScreen group;
    final ViewNodeContract node;
}
