/*
 * Factory for an InternalBuilder preset to request type 4; the class itself cannot be
 * instantiated.
 */
package com.apptimize;

final class HeartbeatRequest {
    private HeartbeatRequest() {
    }

    static InternalBuilder create() {
        InternalBuilder request = new InternalBuilder();
        request.type = 4;
        return request;
    }
}
