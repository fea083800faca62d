package com.apptimize;

import java.net.HttpURLConnection;

// Outcome of one ConfigFetcher request
interface ResponseCallback<T> {
    void onSkipped();

    void onNotModified();

    void onSuccess(T result, HttpURLConnection connection);

    void onFailure();
}
