package com.apptimize;

/**
 * A integer result value; null when the result has none.
 */
class IntegerSource extends ResultValue {
    private final Integer value;

    IntegerSource(long id, Integer value) {
        super(id);
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
