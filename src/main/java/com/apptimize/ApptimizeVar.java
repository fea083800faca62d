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

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, StringValue.TYPE, defaultValue, null);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, IntegerElement.TYPE, defaultValue, null);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, DoubleElement.TYPE, defaultValue, null);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, BooleanElement.TYPE, defaultValue, null);
    }

    /** The value for this user: the experiment's, else (also before start) the default. */
    public T value() {
        return Apptimize.callCore("value", defaultValue, core -> core.getVariableValue(this), () -> defaultValue);
    }
}
