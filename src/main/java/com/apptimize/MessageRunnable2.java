package com.apptimize;

import android.os.Message;

class MessageRunnable2 implements Runnable {
    final MessageQueue queue;
    final Message msg;

    MessageRunnable2(final MessageQueue _queue, final Message _msg) {
        queue = _queue;
        msg = _msg;
    }

    @Override
    public void run() {
        MessageQueue.access$900(queue, msg);
    }
}
