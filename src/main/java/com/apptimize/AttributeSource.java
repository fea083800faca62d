/*
 * A value source that, each time it is evaluated, reads the entry named attrName from the
 * environment's attribute map.
 */
package com.apptimize;

/**
 * A user or device attribute.
 */
class AttributeSource extends ValueSource {
    final String attrName;

    AttributeSource(String attrName) {
        super(Condition.strings[55], attrName);
        this.attrName = attrName;
    }

    @Override
    Object getValue(Environment environment) {
        return environment.getAttributes().get(attrName);
    }
}
