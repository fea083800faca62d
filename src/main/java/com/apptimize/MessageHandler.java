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

}
