package com.apptimize;

class NodeRunnable implements Runnable {
    NodeRunnable(NodeGroup group, ViewNodeContract node) {
        this.group = group;
        this.node = node;
    }

    @Override
    public void run() {
        node.update();
    }

    final NodeGroup group;
    final ViewNodeContract node;
}
