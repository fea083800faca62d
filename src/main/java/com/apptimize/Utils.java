/*
 * Static helpers only: countNonNull returns how many arguments are non-null, so (a, null, b) gives
 * 2.
 */
package com.apptimize;

final class Utils {
    private Utils() {
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
