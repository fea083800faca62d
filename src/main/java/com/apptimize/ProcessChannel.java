package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// The main process's end of the message channel between the app's processes.
abstract class ProcessChannel {
    abstract Messenger getMessenger();

    // A state call made in another process.
    abstract void onEventReceived(Message message);

    // Passes a state call on to the other processes and keeps it for the ones that join later.
    abstract void broadcastAndCache(Message message);

    // Passes the state checksum for a key on to the other processes.
    abstract void broadcastEvent(String key, long checksum);
}
