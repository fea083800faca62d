/*
 * Pairs a name with a ResultValue; both fields are final and are only read through the two
 * getters.
 */
package com.apptimize;

/**
 * A named result value.
 */
class AttributeEntry {
    private final String name;
    private final ResultValue value;

    AttributeEntry(String name, ResultValue value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    ResultValue getValue() {
        return value;
    }
}
