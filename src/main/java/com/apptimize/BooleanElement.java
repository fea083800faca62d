/*
 * A page entry holding a Boolean value that reports the fixed type name "boolean"; everything else
 * comes from PageEntry.
 */
package com.apptimize;

/**
 * A boolean variable value.
 */
class BooleanElement extends PageEntry {
    static final String TYPE = "boolean";

    BooleanElement(String key, Boolean value, boolean isDefault, ValueOrigin origin, MatchMode mode) {
        super(key, value, isDefault, origin, mode);
    }

    @Override
    String getType() {
        return TYPE;
    }
}
