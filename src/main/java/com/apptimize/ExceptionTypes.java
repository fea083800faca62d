package com.apptimize;

import android.os.TransactionTooLargeException;

// Exception types of the multiprocess channel.
final class ExceptionTypes {
    // Thrown by a send while the binder buffer is full (API 15+); the hub retries such a send.
    static final Class<?> retryableType = TransactionTooLargeException.class;

    private ExceptionTypes() {
    }
}
