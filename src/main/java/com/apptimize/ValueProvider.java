package com.apptimize;

/**
 * Reads one value from the running SDK.
 */
interface ValueProvider<T> {
    T getSnapshot();
}
