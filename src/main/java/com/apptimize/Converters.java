package com.apptimize;

// Converters for values that have the same form in JSON.
final class Converters {
    private Converters() {
    }

    static <T> Converter<T, T> forType(final Class<T> type) {
        return new Converter<T, T>() {
            @Override
            public T toNumber(T value) {
                return value;
            }

            @Override
            public T toInteger(T value) {
                return value;
            }

            @Override
            public Class<T> getNumberType() {
                return type;
            }

            @Override
            public Class<T> getIntegerType() {
                return type;
            }
        };
    }
}
