/*
 * Static getters that expose an ApptimizeVar's package-visible fields (default value, name, type
 * and required value) to code that reads variable declarations; each returns the field as stored.
 */
package com.apptimize;

/**
 * Reads the declaration of a dynamic variable.
 */
final class VariableAccessor {
    private VariableAccessor() {
    }

    static <T> T getDefaultValue(ApptimizeVar<T> variable) {
        return variable.defaultValue;
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    static String getRequiredValue(ApptimizeVar<?> variable) {
        return variable.requiredValue;
    }
}
