/*
 * HashMap of report parameters that, on construction, stores an encoded description of the given
 * exception under one fixed key. The reporter and the exception are also kept as final fields.
 */
package com.apptimize;

import java.util.HashMap;

class ExceptionParams extends HashMap<String, Object> {

    private static final String KEY;

    static {
        KEY = decode("");
    }

    // Decodes an obfuscated string literal.
    private static String decode(final String encoded) {
        // Without this check, the do-while below would index chars[0] on an empty string and
        // throw.
        if (encoded.length() == 0) return "";
        final char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            final int key;
            // Chooses the XOR key by position mod 5: for example, index 8 gives 8 % 5 = 3, so key
            // 108.
            switch (i % 5) {
            case 0:
                key = 61;
                break;
            case 1:
                key = 85;
                break;
            case 2:
                key = 49;
                break;
            case 3:
                key = 108;
                break;
            default:
                key = 119;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    final ErrorReporter tracker;
    final Exception exception;

    ExceptionParams(final ErrorReporter tracker, final Exception exception) {
        this.tracker = tracker;
        this.exception = exception;
        // The exception is described by DeviceIds.describe and then encoded, so the map already
        // holds exactly this one entry when the constructor returns.
        put(KEY, Encoder.encode(DeviceIds.describe(exception)));
    }
}
