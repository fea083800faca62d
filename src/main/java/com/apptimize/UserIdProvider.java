/*
 * Supplies a String snapshot from the core's INTERNAL attributes, read under Apptimize.lock, or
 * null when the SDK cannot answer.
 */
package com.apptimize;

final class UserIdProvider implements ValueProvider<String> {
    private static final String[] STRINGS = {
            decode(""), decode("")
    };

    // XOR-decodes an encoded string literal
    private static String decode(String encoded) {
        // The do-while would read chars[0] of an empty input, so it returns early here.
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override public String getSnapshot() {
        synchronized (Apptimize.lock) {
            // When the cache exists and its logMessage call returns true, null comes back without
            // the warning below.
            if (Apptimize.cache != null &&
                    Apptimize.cache.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, STRINGS[1])) {
                return null;
            }
            // Until AppInitTask assigns Apptimize.core there is nothing to read, so a warning is
            // logged and null is returned; otherwise the entry stored under ApptimizeCore.label is
            // cast to String.
            if (Apptimize.core != null) {
                return (String) Apptimize.core.getAttributesOf(PropertyKey.INTERNAL).get(ApptimizeCore.label);
            } else {
                Logger.logWarningForced(Apptimize.logTag, STRINGS[0]);
                return null;
            }
        }
    }
}
