/*
 * Builds a request of type 9 whose parameters are the server time and the first and last sequence
 * numbers. Each setter returns the builder so calls chain, and create() is what sets the type.
 */
package com.apptimize;

/** Reports the range of sequences the server did not know, with the server's time. */
class UnknownSequenceBuilder extends ParamsBuilder<UnknownSequenceBuilder> {
    static UnknownSequenceBuilder create() {
        UnknownSequenceBuilder request = new UnknownSequenceBuilder();
        request.type = 9;
        return request;
    }

    UnknownSequenceBuilder setServerTime(long serverTime) {
        return withParam("serverTime", serverTime);
    }

    UnknownSequenceBuilder setFirstSequence(long firstSequence) {
        return withParam("firstSequence", firstSequence);
    }

    UnknownSequenceBuilder setLastSequence(long lastSequence) {
        return withParam("lastSequence", lastSequence);
    }

    @Override
    protected UnknownSequenceBuilder self() {
        return this;
    }
}
