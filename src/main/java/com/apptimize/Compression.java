/*
 * Turns text into gzip bytes, and gzip bytes back into UTF-8 text.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// gzip of the UTF-8 text of socket messages
class Compression {
    static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Leaving the try block closes the gzip stream, which writes the gzip trailer before out's
        // bytes are taken.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(IoUtils.toBytes(text));
        }
        return out.toByteArray();
    }

    static String decompress(byte[] data) throws IOException {
        // Reads the whole decompressed stream; input that is not valid gzip surfaces as an
        // IOException.
        return new String(IoUtils.readFully(new GZIPInputStream(new ByteArrayInputStream(data))), StandardCharsets.UTF_8);
    }
}
