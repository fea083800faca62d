package com.apptimize;

import java.util.Arrays;

// Block Base64 codec for Base64OutputStream: 3 bytes to 4 symbols and back.
final class Base64Codec {
    private static final byte[] ENCODE = new byte[64];
    private static final byte[] DECODE = new byte[128];

    static {
        for (int i = 0; i < 26; i++) {
            ENCODE[i] = (byte) ('A' + i);
            ENCODE[i + 26] = (byte) ('a' + i);
        }
        for (int i = 0; i < 10; i++) {
            ENCODE[i + 52] = (byte) ('0' + i);
        }
        ENCODE[62] = '+';
        ENCODE[63] = '/';
        // -9 invalid, -5 white space (skipped), -1 padding
        Arrays.fill(DECODE, (byte) -9);
        DECODE[' '] = DECODE['\n'] = DECODE['\r'] = DECODE['\t'] = -5;
        DECODE['='] = -1;
        for (int i = 0; i < 64; i++) {
            DECODE[ENCODE[i]] = (byte) i;
        }
    }

    private Base64Codec() {
    }

    static byte[] getDecodeTable(int options) {
        return DECODE;
    }

    // Encodes the first numSigBytes (1 to 3) of source into b4, padded with '='.
    static byte[] encode3to4(byte[] b4, byte[] source, int numSigBytes, int options) {
        int bits = 0;
        for (int i = 0; i < 3; i++) {
            bits = (bits << 8) | (i < numSigBytes ? source[i] & 0xFF : 0);
        }
        for (int i = 0; i < 4; i++) {
            b4[i] = i <= numSigBytes ? ENCODE[(bits >>> (18 - 6 * i)) & 63] : (byte) '=';
        }
        return b4;
    }

    // Decodes 4 symbols at source[srcOffset]; returns the number of bytes written (1 to 3).
    static int decodeBlock(byte[] source, int srcOffset, byte[] dest, int destOffset, int options) {
        int count = source[srcOffset + 2] == '=' ? 1 : source[srcOffset + 3] == '=' ? 2 : 3;
        int bits = 0;
        for (int i = 0; i < 4; i++) {
            bits = (bits << 6) | (i <= count ? DECODE[source[srcOffset + i] & 127] : 0);
        }
        for (int i = 0; i < count; i++) {
            dest[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
        }
        return count;
    }
}
