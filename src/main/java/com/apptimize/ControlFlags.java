package com.apptimize;

// Opaque flag; stays at its default.
class ControlFlags {
    static int flag;
}
