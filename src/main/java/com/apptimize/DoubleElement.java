/*
 * A page entry that stores a Double and reports its type as "double".
 */
package com.apptimize;

/**
 * A floating-point variable value.
 */
class DoubleElement extends PageEntry {
    static final String TYPE = "double";

    DoubleElement(String key, Double value, boolean isDefault, ValueOrigin origin, MatchMode mode) {
        super(key, value, isDefault, origin, mode);
    }

    @Override
    String getType() {
        return TYPE;
    }
}
