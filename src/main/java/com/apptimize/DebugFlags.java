package com.apptimize;

// Opaque flag; stays at its default.
class DebugFlags {
    static int mode;
}
