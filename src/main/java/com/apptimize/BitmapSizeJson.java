/*
 * Builds a JSON object that holds a drawable's intrinsic width and height under two keys set once
 * in the static initializer. It also keeps references to the owner and to the drawable it
 * measured.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class BitmapSizeJson extends JSONObject {
    final BitmapOwner owner;
    final BitmapDrawable bitmap;
    private static final String[] keys;

    BitmapSizeJson(BitmapOwner owner, BitmapDrawable bitmapDrawable) throws JSONException {
        this.owner = owner;
        this.bitmap = bitmapDrawable;
        // The sizes are stored exactly as the drawable reports them. A JSONException from put
        // propagates out of the constructor.
        put(keys[0], this.bitmap.getIntrinsicWidth());
        put(keys[1], this.bitmap.getIntrinsicHeight());
    }

    static {
        String[] _keysTmp = new String[2];
        _keysTmp[0] = decode("");
        _keysTmp[1] = decode("");
        // The array is fully filled before the field is assigned.
        keys = _keysTmp;
    }

    // Decodes an obfuscated literal by XOR-ing each char with a rotating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example, i = 3 uses key 36, and i = 9 gives 9 % 5 = 4, so the default key 119.
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
