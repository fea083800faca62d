/*
 * Maps float properties to JSON numbers. toJson passes the Float through as a Number, and fromJson
 * narrows any Number with floatValue.
 */
package com.apptimize;

public class FloatNumberConverter implements Converter<Number, Float> {
    @Override
    public Number toJson(Float n) {
        return n;
    }

    @Override
    public Float fromJson(Number n) {
        // A null Number throws NullPointerException here, and a double such as 0.1 loses
        // precision.
        return n.floatValue();
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Float> getPropertyType() {
        return Float.class;
    }
}
