package com.apptimize;

/**
 * A test on a target that can check conditions.
 */
abstract class Filter {
    public abstract boolean matches(FilterTarget target);
}
