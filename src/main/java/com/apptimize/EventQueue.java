package com.apptimize;

// Stand-in for the absent hook payload: its queue of pending hook events stays empty without it.
final class EventQueue {
    private EventQueue() {}

    static void flush() {
    }
}
