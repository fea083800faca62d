package com.apptimize;

/**
 * Wraps a failure of a method called by reflection.
 */
class ReflectionInvocationException extends RuntimeException {
    ReflectionInvocationException(Throwable cause) {
        super(cause);
    }
}
