package com.apptimize;

/**
 * A floating-point result value; null when the result has none.
 */
class DoubleSource extends ResultValue {
    private final Double value;

    DoubleSource(long id, Double value) {
        super(id);
        this.value = value;
    }

    Double getValue() {
        return value;
    }
}
