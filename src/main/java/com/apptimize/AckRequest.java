/*
 * Builds the request that acknowledges one id: create sets its type, and setAckSequence stores the
 * id under the "ackSequence" parameter.
 */
package com.apptimize;

/** Acknowledges one id (an enrollment). */
class AckRequest extends ParamsBuilder<AckRequest> {
    static AckRequest create() {
        AckRequest request = new AckRequest();
        request.type = 3;
        return request;
    }

    AckRequest setAckSequence(long sequence) {
        return withParam("ackSequence", sequence);
    }

    @Override
    protected AckRequest self() {
        return this;
    }
}
