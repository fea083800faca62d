/*
 * Unit of work that hands a captured config event, config and state snapshots, key set and
 * environment to the state sync manager's applyUpdate, then runs a completion callback. All inputs
 * are fixed when the task is constructed, so the update applied is the one captured at that point,
 * not whatever is current when it runs. Before applying, it writes a debug message whose text is
 * built once in the static block.
 */
package com.apptimize;

import java.util.Set;

class ApplyResultsTask implements Runnable {

    final StateSyncManager owner;

    final ConfigSnapshot snapshot;
    final StateSnapshot stateSnapshot;
    final ConfigEvent configEvent;
    final Environment environment;
    final Set keys;
    final private static String logTag;
    final Runnable completionCallback;

    static {
        // decode the obfuscated string constant
        char[] chars = ""
                .toCharArray();
        int index = 0;
        // Each character is XOR-ed with a key picked by its position modulo 5, so positions 0, 5
        // and 10 share one key and position 7 uses the key for remainder 2. An empty array skips
        // the loop.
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

    ApplyResultsTask(StateSyncManager owner, ConfigEvent configEvent, ConfigSnapshot snapshot, StateSnapshot stateSnapshot, Set keys, Environment environment, Runnable completionCallback) {
        this.owner = owner;
        this.configEvent = configEvent;
        this.snapshot = snapshot;
        this.stateSnapshot = stateSnapshot;
        this.keys = keys;
        this.environment = environment;
        this.completionCallback = completionCallback;
    }

    public void run() {
        Logger.logDebug(StateSyncManager.TAG, ApplyResultsTask.logTag);
        this.owner.applyUpdate(this.configEvent, this.snapshot, this.stateSnapshot, this.keys, this.environment);
        // Runs only after applyUpdate returns normally; if applyUpdate throws, the completion
        // callback is not run.
        this.completionCallback.run();
    }
}
