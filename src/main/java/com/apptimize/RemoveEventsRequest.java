/*
 * Builds a request of type 5 whose mode and set of sequences are stored as parameters through the
 * inherited chainable withParam.
 */
package com.apptimize;

import java.util.Set;

/** Removes the given ids, in the given mode (a revision, or -1). */
class RemoveEventsRequest extends ParamsBuilder<RemoveEventsRequest> {
    static RemoveEventsRequest create() {
        RemoveEventsRequest request = new RemoveEventsRequest();
        request.type = 5;
        return request;
    }

    RemoveEventsRequest setMode(int mode) {
        return withParam("mode", mode);
    }

    RemoveEventsRequest setSequences(Set<Long> sequences) {
        return withParam("sequences", sequences);
    }

    /**
     * Returning this lets the inherited setters keep the concrete type while chaining.
     */
    @Override
    protected RemoveEventsRequest self() {
        return this;
    }
}
