package com.apptimize;

// A property value that cannot be read or applied in the view's current state.
class IllegalDrawableStateException extends RuntimeException {
    IllegalDrawableStateException(String message) {
        super(message);
    }
}
