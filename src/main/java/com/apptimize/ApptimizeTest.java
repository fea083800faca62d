package com.apptimize;

/**
 * A code-block test: {@code baseline()} is the original code, each variant is a public no-argument method.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
