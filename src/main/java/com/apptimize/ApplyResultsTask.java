package com.apptimize;

import java.util.Set;

class ApplyResultsTask implements Runnable {

    /* self */
    final StateSyncManager owner;

    /* fields */
    final ConfigSnapshot resultsV3;
    final StateSnapshot metaMetaData;
    final ConfigEvent metaData;
    final Environment filterState;
    final Set variantsForced;
    final private static String logTag;
    final Runnable completionCallback;

    static {
        // decode the obfuscated string constant
        char[] chars = ""
                .toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);

        logTag = new String(chars).intern();
    }

    /* constructors */
    ApplyResultsTask(StateSyncManager owner, ConfigEvent metaData, ConfigSnapshot resultsV3, StateSnapshot metaMetaData, Set variantsForced, Environment filterState, Runnable completionCallback) {
        super();
        this.owner = owner;
        this.metaData = metaData;
        this.resultsV3 = resultsV3;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    public void run() {
        Logger.logDebug(StateSyncManager.TAG, ApplyResultsTask.logTag);
        this.owner.applyUpdate(this.metaData, this.resultsV3, this.metaMetaData, this.variantsForced, this.filterState);
        this.completionCallback.run();
    }
}
