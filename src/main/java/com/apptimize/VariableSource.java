package com.apptimize;

/**
 * A named device property; a value of dotted numbers compares as a version.
 */
class VariableSource extends ValueSource {
    VariableSource(String name) {
        super(Condition.strings[65], name);
    }

    @Override
    Object getValue(Environment environment) {
        return environment.getStringLookup().getValue(name);
    }

    @Override
    boolean isVersion(Environment environment) {
        Object value = getValue(environment);
        return value instanceof String && ((String) value).matches("\\d+(\\.\\d+)+");
    }
}
