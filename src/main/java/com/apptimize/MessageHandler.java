package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {

    final MessengerHub hub;

    MessageHandler(MessengerHub hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(final Message msg) {
        SdkState.runGuarded(MessengerHub.TAG, new MessageDispatchRunnable(this, msg));
    }

    // Handler's own handling, for the messages the hub does not know.
    final void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }

}
