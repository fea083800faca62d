/*
 * Request builder of type 2, set in create(); its parameters are added through the inherited
 * builder methods.
 */
package com.apptimize;

/** A named update of attributes. */
class UpdateRequest extends ParamsBuilder<UpdateRequest> {
    static UpdateRequest create() {
        UpdateRequest request = new UpdateRequest();
        request.type = 2;
        return request;
    }

    @Override
    protected UpdateRequest self() {
        return this;
    }
}
