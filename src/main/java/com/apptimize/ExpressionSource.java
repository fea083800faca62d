package com.apptimize;

/**
 * The custom-data entries that hold the named field; any-matches conditions test them.
 */
class ExpressionSource extends ValueSource {
    ExpressionSource(String expression) {
        super(Condition.strings[58], expression);
    }

    @Override
    Object getValue(Environment environment) {
        return environment.getCustomData(name);
    }
}
