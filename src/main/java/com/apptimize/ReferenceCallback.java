package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives a value loaded by the preference store into a reference.
 */
class ReferenceCallback {
    final AtomicReference reference;

    ReferenceCallback(AtomicReference reference) {
        this.reference = reference;
    }

    @SuppressWarnings("unchecked")
    void onLoaded(String value) {
        reference.set(value);
    }
}
