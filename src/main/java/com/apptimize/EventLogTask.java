/*
 * Runnable that logs a debug message under the ExperimentManager's tag and then acknowledges
 * events in that manager's event log, passing the manager's enrolled ids.
 */
package com.apptimize;

class EventLogTask implements Runnable {
    private final static String message;
    final ExperimentManager owner;

    // Embedded string is decoded once at class load (XOR with a repeating five-value key)
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        message = new String(chars).intern();
    }

    EventLogTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.logDebug(ExperimentManager.logTag, message);
        // The enrolled ids are fetched when the task runs, so the acknowledgement uses the ids
        // current at execution time, not those present when the task was created.
        owner.eventLog.ackEvents(owner.getEnrolledIds());
    }
}
