package com.apptimize;

public class FloatNumberConverter implements Converter<Number, Float> {
    @Override
    public Number toNumber(Float n) {
        return n;
    }

    @Override
    public Float toInteger(Number n) {
        return n.floatValue();
    }

    @Override
    public Class<Number> getNumberType() {
        return Number.class;
    }

    @Override
    public Class<Float> getIntegerType() {
        return Float.class;
    }
}
