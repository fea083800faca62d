package com.apptimize;

// Opaque debug switch read by Logger; stays false.
final class Debug {
    static boolean enabled;

    private Debug() {
    }
}
