package com.apptimize;

// A screenshot payload could not be built.
class PayloadException extends Exception {
    PayloadException(ScreenshotReporter owner, Marker marker) {
    }
}
