/*
 * Runnable that asks its EnvironmentOwner to start, but only while the config provider's worker is
 * running. If no attempt succeeds it logs a message and calls the owner's handleFailure, and in
 * every case it then calls complete. When the worker is not running, run does nothing, not even
 * the completion call.
 */
package com.apptimize;

class EnvironmentTask implements Runnable {
    final EnvironmentOwner owner;
    final ConfigProvider configProvider;
    private final static String message;

    // Embedded string is decoded once at class load (XOR with a repeating five-value key)
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        message = new String(chars).intern();
    }

    EnvironmentTask(EnvironmentOwner owner, ConfigProvider configProvider) {
        this.owner = owner;
        this.configProvider = configProvider;
    }

    @Override
    public void run() {
        // When flowFlag is zero the loop makes up to two tryStart attempts and stops at the first
        // success. Any nonzero value ends the loop after one attempt, whatever its result.
        int flag = KeyUtil.flowFlag;
        boolean success = false;
        if (configProvider.getWorker().isRunning()) {
            for(int i=0; i<2; i++) {
                if (owner.tryStart()) {
                    success = true;
                    if (flag == 0) {
                        break;
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
            if (!success) {
                Logger.logInfo(EnvironmentOwner.TAG, message);
                owner.handleFailure();
            }
            // complete is reached on both paths; on the failure path it follows handleFailure.
            owner.complete();
        }
    }
}
