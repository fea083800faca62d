package com.apptimize;

public class IntegerNumberConverter implements Converter<Number, Integer> {
    @Override
    public Number toNumber(Integer n) {
        return n;
    }

    @Override
    public Integer toInteger(Number n) {
        return n.intValue();
    }

    @Override
    public Class<Number> getNumberType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getIntegerType() {
        return Integer.class;
    }
}
