package com.apptimize;

// Tags a package constructor that stands for a private one; callers pass null.
final class CounterMarker {
    private CounterMarker() {
    }
}
