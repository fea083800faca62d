package com.apptimize;

// Opaque flag; stays at its default.
class RuntimeFlags {
    static boolean shortCircuit;
}
