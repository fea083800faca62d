/*
 * Parses decimal text into a Long. Null or malformed text throws NumberFormatException.
 */
package com.apptimize;

final class LongParser implements Parser<Long> {
    @Override
    public Long parse(String string) {
        return Long.valueOf(string);
    }
}
