/*
 * Mutable int holder that is read and written only through static accessors; the package-visible
 * constructor takes a marker argument it ignores.
 */
package com.apptimize;

class Counter {

    private int count = 0;

    private Counter() { }

    Counter(final CounterMarker marker) {
        this();
    }

    static int getCount(final Counter counter) {
        return counter.count;
    }

    static int setCount(final Counter counter, final int value) {
        counter.count = value;
        return value;
    }
}
