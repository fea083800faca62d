package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class DeferredDispatcher {
    private List<Request<?, ?>> pending = new ArrayList<>();
    private EventSyncManager dispatcher;

    public synchronized void attach(EventSyncManager dispatcher) {
        int mode = BuildFlags.mode;
        if (this.dispatcher == null) {
            this.dispatcher = dispatcher;
            for (Request<?, ?> request : pending) {
                dispatcher.submitTimed(request, Priority.DEFAULT);
                if (mode != 0) {
                    break;
                }
            }
        }
    }
}
