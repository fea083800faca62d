package com.apptimize;

/**
 * The kind of value an operator works on.
 */
enum ValueType {
    SCALAR, MAP, LIST, SET, COMPOUND, LOOKUP, UNKNOWN
}
