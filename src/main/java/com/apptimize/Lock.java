package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The hook dispatch lock. size() counts the dispatches holding or waiting for it.
 */
final class Lock extends ReentrantLock {
    void acquire() {
        lock();
    }

    void release() {
        unlock();
    }

    int size() {
        return (isLocked() ? 1 : 0) + getQueueLength();
    }
}
