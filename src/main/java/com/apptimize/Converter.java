package com.apptimize;

import org.json.JSONException;

// Converts a property's value (B) to and from the form it has in JSON (A).
interface Converter<A, B> {
    A toNumber(B value) throws JSONException;

    B toInteger(A value) throws JSONException;

    Class<A> getNumberType();

    Class<B> getIntegerType();

    default Class<?> getValueClass() {
        return getIntegerType();
    }
}
