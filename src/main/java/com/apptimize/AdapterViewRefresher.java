package com.apptimize;

class AdapterViewRefresher implements Runnable {

    AdapterViewRefresher(final AdapterViewTracker _owner, final AdapterViewNode _adapterViewNode) {
        owner = _owner;
        adapterViewNode = _adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }

    final AdapterViewTracker owner;
    final AdapterViewNode adapterViewNode;
}
