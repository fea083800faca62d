package com.apptimize;

/** The stores the SDK keeps; each has its own database file. */
enum StorageKeys {
    APPTIMIZE,
    RUNTIME
}
