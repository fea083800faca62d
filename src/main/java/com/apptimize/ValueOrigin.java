package com.apptimize;

/**
 * Where an element's value came from.
 */
enum ValueOrigin {
    ATTRIBUTE
}
