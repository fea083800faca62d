/*
 * Declares read access to named attribute values and flags by string key.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeProvider {

    Map<String, Object> getAll();

    Object getValue(String name);

    boolean hasKey(String name);

    boolean isFlagSet(String name);
}
