package com.apptimize;

// Passes a primitive argument of generated code on as an object.
final class ArgumentWrapper {
    private ArgumentWrapper() {
    }

    static Object wrap(Long value) {
        return value;
    }
}
