package com.apptimize;

// A screen could not be captured yet (no window, or not laid out).
class CaptureException extends RuntimeException {
}
