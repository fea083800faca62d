package com.apptimize;

final class CountRequest {
    private CountRequest() {
    }

    /** The entry stored in place of further requests once the buffer is full (type 12). */
    static CountBuilder<?> create() {
        PrivateBuilder request = new PrivateBuilder();
        request.type = 12;
        return request;
    }
}
