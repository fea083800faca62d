package com.apptimize;

import org.json.JSONObject;

// Receives what happens on a SocketConnection
interface ConnectionListener {
    void onOpen();

    void onClose();

    void onMessage(JSONObject message);
}
