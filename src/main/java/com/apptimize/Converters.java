/*
 * Builds converters that pass a value through unchanged in both directions. The given class is
 * reported as both the JSON type and the property type, so getValueClass returns it too.
 */
package com.apptimize;

// Converters for values that have the same form in JSON.
final class Converters {
    private Converters() {
    }

    static <T> Converter<T, T> forType(final Class<T> type) {
        return new Converter<T, T>() {
            @Override
            public T toJson(T value) {
                return value;
            }

            @Override
            public T fromJson(T value) {
                return value;
            }

            @Override
            public Class<T> getJsonType() {
                return type;
            }

            @Override
            public Class<T> getPropertyType() {
                return type;
            }
        };
    }
}
