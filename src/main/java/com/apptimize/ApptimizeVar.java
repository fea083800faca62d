package com.apptimize;

/**
 * A dynamic variable: its value comes from the experiment the user is in, else the default.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String requiredValue;

    ApptimizeVar(String name, String type, T defaultValue, String requiredValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.requiredValue = requiredValue;
    }
}
