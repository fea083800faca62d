package com.apptimize;

// Opaque flag; stays at its default.
class ConverterState {
    static boolean flag;
}
