package com.apptimize;

final class TimerFactory {
    private TimerFactory() {
    }

    static Timer2 create() {
        return new Timer2();
    }
}
