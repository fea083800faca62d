package com.apptimize;

/**
 * How an element is matched.
 */
enum MatchMode {
    DEFAULT
}
