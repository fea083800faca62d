package com.apptimize;

import android.os.Message;

class MessageRunnable2 implements Runnable {
    final ContextInfo queue;
    final Message msg;

    MessageRunnable2(final ContextInfo _queue, final Message _msg) {
        queue = _queue;
        msg = _msg;
    }

    @Override
    public void run() {
        queue.onHubMessage(msg);
    }
}
