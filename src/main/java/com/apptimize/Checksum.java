/*
 * Static helpers: an order-independent sum of a set's element hashes, and feeding a long into an
 * Adler32.
 */
package com.apptimize;

import java.util.Set;
import java.util.zip.Adler32;

/**
 * Order-independent checksums of sets, as compared between processes.
 */
final class Checksum {
    private Checksum() {
    }

    static long of(Set<?> set) {
        // The sum starts from the size, so {} gives 0 and {null} gives 1.
        long sum = set.size();
        for (Object element : set) {
            sum += element == null ? 0 : element.hashCode();
        }
        return sum;
    }

    static void update(Adler32 adler32, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            // Adler32.update(int) takes only the low 8 bits, so the long goes in byte by byte,
            // most significant byte first.
            adler32.update((int) (value >>> shift));
        }
    }
}
