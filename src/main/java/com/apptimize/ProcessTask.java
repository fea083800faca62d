/*
 * Carries a request and its delivery to the owner's processRequest. It keeps no state of its own;
 * it only moves the call to whichever thread runs it.
 */
package com.apptimize;

/** Processes one request on the event log's executor. */
class ProcessTask implements Runnable {
    final EventSyncManager owner;
    final RequestBuilder<?, ?> request;
    final Delivery delivery;

    ProcessTask(EventSyncManager owner, RequestBuilder<?, ?> request, Delivery delivery) {
        this.owner = owner;
        this.request = request;
        this.delivery = delivery;
    }

    @Override
    public void run() {
        owner.processRequest(request, delivery);
    }
}
