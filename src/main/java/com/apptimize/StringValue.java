/*
 * A PageEntry whose type tag is "string"; getString casts the stored value, so a non-String value
 * throws ClassCastException.
 */
package com.apptimize;

/**
 * A string variable value.
 */
class StringValue extends PageEntry {
    static final String TYPE = "string";

    StringValue(String key, String value, boolean isDefault, ValueOrigin origin, MatchMode mode) {
        super(key, value, isDefault, origin, mode);
    }

    @Override
    String getType() {
        return TYPE;
    }

    String getString() {
        return (String) getValue();
    }
}
