package com.apptimize;

import java.net.URI;

// Passes a URI on to the dashboard.
class UriRunnable implements Runnable {
    final ScreenshotReporter owner;
    final URI uri;

    UriRunnable(ScreenshotReporter owner, URI uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void run() {
        owner.sendMessage(uri.toString());
    }
}
