package com.apptimize;

import java.util.Map;

public interface PropertyBag2 {

    Map<String, Object> getAll();

    Object getValue(String name);

    boolean hasKey(String name);

    boolean isFlagSet(String name);
}
