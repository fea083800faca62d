/*
 * Runnable that asks an adapter-view node to refresh its children when run, so the refresh can be
 * handed to anything that runs Runnables.
 */
package com.apptimize;

class AdapterViewRefresher implements Runnable {

    AdapterViewRefresher(final AdapterViewTracker owner, final ViewNodeContract adapterViewNode) {
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refreshChildren();
    }

    final AdapterViewTracker owner;
    final ViewNodeContract adapterViewNode;
}
