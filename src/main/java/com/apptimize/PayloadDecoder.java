package com.apptimize;

import android.util.Base64;

/**
 * Decodes a hook payload embedded as a Base64 string.
 */
final class PayloadDecoder {
    private PayloadDecoder() {}

    static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
