package com.apptimize;

/**
 * Thrown when methods looked up by reflection could not be resolved.
 */
class ReflectionNotReadyException extends RuntimeException {
    ReflectionNotReadyException() {
    }
}
