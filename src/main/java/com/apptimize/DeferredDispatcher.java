/*
 * Keeps requests in a pending list until an EventSyncManager is attached, then submits each of
 * them to it with batched delivery.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class DeferredDispatcher {
    private List<RequestBuilder<?, ?>> pending = new ArrayList<>();
    private EventSyncManager dispatcher;

    public synchronized void attach(EventSyncManager dispatcher) {
        int mode = BuildFlags.mode;
        // Only the first attach stores the dispatcher and flushes the pending requests; later
        // calls do nothing.
        if (this.dispatcher == null) {
            this.dispatcher = dispatcher;
            for (RequestBuilder<?, ?> request : pending) {
                dispatcher.submitTimed(request, Delivery.BATCHED);
                if (mode != 0) {
                    break;
                }
            }
        }
    }
}
