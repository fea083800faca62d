/*
 * Yields the string it was built with, read back through the name field, whatever the environment.
 */
package com.apptimize;

/**
 * A literal value.
 */
class ConstantSource extends ValueSource {
    ConstantSource(String value) {
        super(Condition.strings[68], value);
    }

    @Override
    Object getValue(Environment environment) {
        return name;
    }
}
