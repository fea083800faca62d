package com.apptimize;

/**
 * A step that prepares a new config before it is applied; it calls {@code next.run()} exactly once when done.
 */
interface Listener {
    void dispatch(SyncItem item, Runnable next);
}
