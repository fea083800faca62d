package com.apptimize;

/**
 * A value type that a TypeMatcher visits; no member is called on it.
 */
final class BooleanType {
}
