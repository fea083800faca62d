package com.apptimize;

/**
 * A condition could not be evaluated.
 */
class EvaluationException extends RuntimeException {
    EvaluationException(String message) {
        super(message);
    }
}
