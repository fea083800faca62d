package com.apptimize;

/**
 * A boolean result value; null when the result has none.
 */
class BooleanSource extends ResultValue {
    private final Boolean value;

    BooleanSource(long id, Boolean value) {
        super(id);
        this.value = value;
    }

    Boolean getValue() {
        return value;
    }
}
