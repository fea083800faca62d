package com.apptimize;

import android.os.Message;

class MessageDispatchRunnable implements Runnable {
    final MessageHandler handler;
    final Message msg;

    MessageDispatchRunnable(final MessageHandler _handler, final Message _msg) {
        handler = _handler;
        msg = _msg;
    }

    @Override
    public void run() {
        final boolean checkFlag = ContextInfo.debug;

        // With the flag set, each case continues into all following ones.
        switch (msg.what) {
        case 1:
            handler.target.handleStart(msg);
            if (!checkFlag)
                return;
        case 2:
            handler.target.handleLoad(msg);
            if (!checkFlag)
                return;
        case 3:
            handler.target.handleApply(msg);
            if (!checkFlag)
                return;
        case 4:
            handler.target.handleUpdate(msg);
            if (!checkFlag)
                return;
        case 5:
            handler.target.handleSave(msg);
            if (!checkFlag)
                return;
        case 6:
            handler.target.handleFinish();
            if (!checkFlag)
                return;
        default:
            MessageHandler._access$401(handler, msg);
            break;
        }
    }
}
