/*
 * Turns a byte array into Base64 text by writing it through a Base64OutputStream into memory and
 * reading the result as ASCII.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Base64 text of a byte array; options are Base64OutputStream's flags.
final class ByteEncoder {
    private static final int ENCODE = 1;

    private ByteEncoder() {
    }

    static String encode(byte[] data, int options) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // ORing in ENCODE makes the stream encode whatever other flags the caller passes.
        Base64OutputStream stream = new Base64OutputStream(text, options | ENCODE);
        stream.write(data, 0, data.length);
        // Closed before the bytes are read, so anything the stream still holds is written out
        // first.
        stream.close();
        return new String(text.toByteArray(), StandardCharsets.US_ASCII);
    }
}
