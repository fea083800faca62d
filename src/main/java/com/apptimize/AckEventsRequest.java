/*
 * Builds the request that acknowledges a set of ids: create sets its type, setSequences stores the
 * set under "sequences", and self returns the builder for chaining.
 */
package com.apptimize;

import java.util.Set;

/** Acknowledges a set of ids. */
class AckEventsRequest extends ParamsBuilder<AckEventsRequest> {
    static AckEventsRequest create() {
        AckEventsRequest request = new AckEventsRequest();
        request.type = 6;
        return request;
    }

    AckEventsRequest setSequences(Set<Long> sequences) {
        return withParam("sequences", sequences);
    }

    @Override
    protected AckEventsRequest self() {
        return this;
    }
}
