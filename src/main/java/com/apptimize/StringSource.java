package com.apptimize;

/**
 * A string result value; null when the result has none.
 */
class StringSource extends ResultValue {
    private final String value;

    StringSource(long id, String value) {
        super(id);
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
