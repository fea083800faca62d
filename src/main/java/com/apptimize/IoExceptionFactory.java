/*
 * Wraps any throwable as the cause of a new IOException, for callers that may only throw
 * IOException.
 */
package com.apptimize;

import java.io.IOException;

class IoExceptionFactory {
    public static IOException wrapAsIoException(Throwable cause) {
        return new IOException(cause);
    }
}
