package com.apptimize;

/**
 * Where a set of options was handed to the SDK.
 */
enum OptionsSource {
    STARTUP,
    SNAPSHOT
}
