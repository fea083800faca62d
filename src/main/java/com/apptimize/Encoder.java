package com.apptimize;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

// Encodes free text (stack traces, queries) for report parameters.
final class Encoder {
    private Encoder() {
    }

    static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
