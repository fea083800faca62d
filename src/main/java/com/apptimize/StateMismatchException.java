package com.apptimize;

// The view's states do not match the ones a value needs; expected, so logged only when debugging.
class StateMismatchException extends IllegalDrawableStateException {
    StateMismatchException(String message) {
        super(message);
    }
}
