/*
 * The clipboard's first item is read as text, trimmed and stored as the identifier of the given
 * state, which is then returned. With no clipboard service, no clip, no items or no text, the
 * state comes back unchanged.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the pairing code that the developer copied to the device's clipboard.
 */
final class PairingInfoLoader {
    private PairingInfoLoader() {
    }

    static PairingInfo load(Context context, PairingInfo state) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            if (text != null) {
                // Trimming drops whitespace at both ends, so " abc\n" becomes "abc"; a blank text
                // gives an empty identifier.
                state.identifier = text.toString().trim();
            }
        }
        return state;
    }
}
