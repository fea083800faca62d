/*
 * Converts between JSON numbers and Integer properties: integers pass out unchanged, and an
 * incoming Number is truncated by intValue, so 3.9 becomes 3.
 */
package com.apptimize;

public class IntegerNumberConverter implements Converter<Number, Integer> {
    @Override
    public Number toJson(Integer n) {
        return n;
    }

    @Override
    public Integer fromJson(Number n) {
        return n.intValue();
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getPropertyType() {
        return Integer.class;
    }
}
