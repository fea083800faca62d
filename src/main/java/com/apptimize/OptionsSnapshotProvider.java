/*
 * Supplies a Long-keyed map of experiment details from the SDK core while holding the global
 * Apptimize lock. Under the lock it first offers a verbose message to the cache, then checks that
 * the core exists. It then applies the options captured at construction with the SNAPSHOT source,
 * and only after that reads the details. As a result, callers can receive an empty map, null, or
 * the core's details.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class OptionsSnapshotProvider implements ValueProvider<Map<Long, Map<String, Object>>> {

    final ApptimizeOptions options;
    final private static String[] strings;

    static {
        // decode the obfuscated string constants
        String[] encoded = { "", "" };
        String[] decoded = new String[2];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            // Empty entries are stored as empty strings without entering the loop. The other
            // entries are XOR-ed character by character with a key that repeats every five
            // positions.
            if (chars.length == 0) {
                decoded[slot] = "";
                continue;
            }
            int index = 0;
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 107;
                        break;
                    case 2:
                        key = 36;
                        break;
                    case 3:
                        key = 97;
                        break;
                    default:
                        key = 20;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[slot] = new String(chars).intern();
        }

        strings = decoded;
    }

    OptionsSnapshotProvider(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> getSnapshot() {
        synchronized(Apptimize.lock) {
            // When the cache returns true for the verbose log call, an empty map comes back and
            // neither the options nor the core are touched.
            if(Apptimize.cache != null && Apptimize.cache.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, OptionsSnapshotProvider.strings[1])) {
                return new HashMap<>();
            }

            // When there is no core yet, a forced warning is logged and null is returned, so
            // callers must handle both null and an empty map.
            if(Apptimize.core == null) {
                Logger.logWarningForced(Apptimize.logTag, OptionsSnapshotProvider.strings[0]);
                return null;
            }

            // Options are applied before the read so that the returned details reflect them.
            // Holding Apptimize.lock keeps the apply and the read together for any other code that
            // locks the same object.
            Apptimize.applyOptions(this.options, OptionsSource.SNAPSHOT);
            return Apptimize.core.getExperimentDetails();
        }
    }
}
