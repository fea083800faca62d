package com.apptimize;

// The replicated call an EventDispatcher is replaying on the current thread.
class PendingCall {
    final String method;
    final Object[] params;

    PendingCall(String method, Object[] params) {
        this.method = method;
        this.params = params;
    }
}
