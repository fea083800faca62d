/*
 * Byte helpers: readFully drains a stream into a byte array and closes it, and toBytes encodes a
 * string as UTF-8.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class IoUtils {
    static byte[] readFully(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The finally block closes the stream even when a read throws, so the caller must not use
        // the stream afterwards.
        try {
            // read returns -1 only at end of stream; a zero-byte read simply loops again.
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            stream.close();
        }
        return out.toByteArray();
    }

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
