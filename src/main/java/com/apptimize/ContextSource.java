package com.apptimize;

/**
 * A named tag set or feature flag of the user.
 */
class ContextSource extends ValueSource {
    ContextSource(String name, ConfigProvider config) {
        super(Condition.strings[57], name);
    }

    @Override
    Object getValue(Environment environment) {
        return environment.getContextValue(name);
    }
}
