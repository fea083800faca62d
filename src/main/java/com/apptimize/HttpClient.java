package com.apptimize;

import javax.net.ssl.SSLSocketFactory;

// The HTTP set-up ConfigFetcher keeps: the TLS socket factory of Settings.sslSocketFactory, or null for the platform default
class HttpClient {
    final SSLSocketFactory socketFactory;

    HttpClient() {
        this(null);
    }

    HttpClient(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }
}
