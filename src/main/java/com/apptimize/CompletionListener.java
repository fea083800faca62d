package com.apptimize;

// Told when a trace listener has finished.
interface CompletionListener {
    void onComplete();
}
