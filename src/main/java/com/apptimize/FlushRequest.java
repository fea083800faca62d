package com.apptimize;

final class FlushRequest {
    private FlushRequest() {
    }

    /** Type 14 pauses the sending of batches until the next request (EventSyncManager.scheduleRequest). */
    static SelfBuilder create() {
        SelfBuilder request = new SelfBuilder();
        request.type = 14;
        return request;
    }
}
