package com.apptimize;

class AdapterViewRefresher implements Runnable {

    AdapterViewRefresher(final AdapterViewTracker _owner, final ViewNodeContract _adapterViewNode) {
        owner = _owner;
        adapterViewNode = _adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refreshChildren();
    }

    final AdapterViewTracker owner;
    final ViewNodeContract adapterViewNode;
}
