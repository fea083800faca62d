package com.apptimize;

import android.os.Message;

class MessageRunnable2 implements Runnable {
    final ContextInfo contextInfo;
    final Message msg;

    MessageRunnable2(final ContextInfo contextInfo, final Message msg) {
        this.contextInfo = contextInfo;
        this.msg = msg;
    }

    @Override
    public void run() {
        contextInfo.onHubMessage(msg);
    }
}
