/*
 * Runs one Message against the handler's hub, choosing the hub call by msg.what: 1 registers a
 * client, 2 handles an event, 3 broadcasts and caches, 4 and 5 lock and unlock, and 6 broadcasts a
 * pause. Any other value goes to handleUnknown. Every call except the pause broadcast receives the
 * whole Message.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchRunnable implements Runnable {
    final MessageHandler handler;
    final Message msg;

    MessageDispatchRunnable(final MessageHandler handler, final Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // The flag is read once before the switch, so every case in this run sees the same value.
        final boolean checkFlag = ContextInfo.debug;

        // With the flag set, each case continues into all following ones.
        switch (msg.what) {
        case 1:
            handler.hub.registerClient(msg);
            if (!checkFlag)
                return;
        case 2:
            handler.hub.onEventReceived(msg);
            if (!checkFlag)
                return;
        case 3:
            handler.hub.broadcastAndCache(msg);
            if (!checkFlag)
                return;
        case 4:
            handler.hub.handleLock(msg);
            if (!checkFlag)
                return;
        case 5:
            handler.hub.handleUnlock(msg);
            if (!checkFlag)
                return;
        case 6:
            handler.hub.broadcastPause();
            if (!checkFlag)
                return;
        default:
            handler.handleUnknown(msg);
            break;
        }
    }
}
