/*
 * Integer-valued page entry whose getType() reports "int". PageEntry keeps the key, value, default
 * flag, origin and match mode.
 */
package com.apptimize;

/**
 * An integer variable value.
 */
class IntegerElement extends PageEntry {
    static final String TYPE = "int";

    IntegerElement(String key, Integer value, boolean isDefault, ValueOrigin origin, MatchMode mode) {
        super(key, value, isDefault, origin, mode);
    }

    @Override
    String getType() {
        return TYPE;
    }
}
