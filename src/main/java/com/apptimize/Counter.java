package com.apptimize;

class Counter {

    private int count = 0;

    private Counter() { }

    Counter(final CounterMarker marker) {
        this();
    }

    static int _access$100(final Counter counter) {
        return counter.count;
    }

    static int _access$102(final Counter counter, final int value) {
        counter.count = value;
        return value;
    }
}
