package com.apptimize;

/** Opaque build-time switches; all stay 0. */
final class BuildFlags {
    static int flag;
    static int mode;
    static int counter;

    private BuildFlags() {
    }
}
