/*
 * Applies an offline or online switch to the static Apptimize state while holding Apptimize.lock.
 * If a cache exists and its logMessage call returns true, nothing more happens. Otherwise the
 * change is logged, passed to the view registry when one exists or kept in pendingOffline when it
 * does not, and mirrored onto the core's settings store.
 */
package com.apptimize;

final class OfflineStateRunnable implements Runnable {
    final boolean offline;

    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Decodes an obfuscated string literal.
    private static String decode(final String encoded) {
        // Empty input returns at once, before the do-while reads chars[0]. Each char is then XORed
        // with a key picked by index mod 5.
        if (encoded.length() == 0) return "";
        final char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
            case 0:
                key = 84;
                break;
            case 1:
                key = 97;
                break;
            case 2:
                key = 12;
                break;
            case 3:
                key = 126;
                break;
            default:
                key = 50;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    OfflineStateRunnable(final boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        // Read once, before the lock is taken, so the whole run uses one value.
        final boolean dontQueue = Apptimize.debugFlag;
        synchronized (Apptimize.lock) {
            if (Apptimize.cache != null && Apptimize.cache.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, STRINGS[2])) {
                return;
            }
            if (offline) {
                Logger.logInfoForced(Apptimize.logTag, STRINGS[0]);
                if (dontQueue) {
                    Logger.logInfoForced(Apptimize.logTag, STRINGS[1]);
                }
            } else {
                Logger.logInfoForced(Apptimize.logTag, STRINGS[1]);
            }

            // With no view registry, the state is only recorded in pendingOffline. With a
            // registry, it is forwarded, and it is also recorded when debugFlag is set.
            if (Apptimize.viewRegistry != null) {
                Apptimize.viewRegistry.onOfflineChanged(offline);
                if (dontQueue) {
                    Apptimize.pendingOffline = offline;
                }
            } else {
                Apptimize.pendingOffline = offline;
            }

            if (Apptimize.core != null) {
                final SettingsStore settingsStore = Apptimize.core.getSettingsStore();
                if (settingsStore != null) {
                    // setDisabled gets true when going offline and false when coming back online;
                    // a null core or store is skipped.
                    settingsStore.setDisabled(offline);
                }
            }
        }
    }
}
