/*
 * Carries one hub Message to ContextInfo.onHubMessage when run. The Message is held by reference,
 * so it must not be recycled before run() executes.
 */
package com.apptimize;

import android.os.Message;

class HubMessageRunnable implements Runnable {
    final ContextInfo contextInfo;
    final Message msg;

    HubMessageRunnable(final ContextInfo contextInfo, final Message msg) {
        this.contextInfo = contextInfo;
        this.msg = msg;
    }

    @Override
    public void run() {
        contextInfo.onHubMessage(msg);
    }
}
