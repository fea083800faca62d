/*
 * Creates a StartupTimer, which starts timing as soon as it is created.
 */
package com.apptimize;

final class TimerFactory {
    private TimerFactory() {
    }

    static StartupTimer create() {
        return new StartupTimer();
    }
}
