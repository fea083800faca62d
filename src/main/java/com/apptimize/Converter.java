package com.apptimize;

import org.json.JSONException;

// Converts a property's value (B) to and from the form it has in JSON (A).
interface Converter<A, B> {
    A toJson(B value) throws JSONException;

    B fromJson(A value) throws JSONException;

    Class<A> getJsonType();

    Class<B> getPropertyType();

    default Class<?> getValueClass() {
        return getPropertyType();
    }
}
