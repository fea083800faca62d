package com.apptimize;

/**
 * A code block choice: the name of the test method to run.
 */
class PageView extends PageEntry {
    static final String TYPE = "code";

    PageView(String key, String methodName, boolean isDefault, ValueOrigin origin, MatchMode mode) {
        super(key, methodName, isDefault, origin, mode);
    }

    @Override
    String getType() {
        return TYPE;
    }

    String getMethodName() {
        return (String) getValue();
    }
}
