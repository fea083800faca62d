package com.apptimize;

/** A batch of path segments sent together. */
class BatchRequest extends ItemsBuilder<BatchRequest> {
    static BatchRequest create() {
        BatchRequest request = new BatchRequest();
        request.type = 7;
        return request;
    }

    @Override
    protected BatchRequest self() {
        return this;
    }
}
