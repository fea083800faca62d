package com.apptimize;

/**
 * Something conditions can be checked against (the Environment).
 */
interface FilterTarget {
    boolean satisfies(Condition condition);
}
