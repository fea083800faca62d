package com.apptimize;

// Called by the connect scheduler when the socket may connect
interface ReconnectCallback {
    void connect();
}
