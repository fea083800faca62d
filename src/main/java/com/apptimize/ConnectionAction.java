package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

// POST of the given data whose connection is handed back to the caller
class ConnectionAction extends ResponseParser<JSONObject> {

    ConnectionAction(ConfigFetcher configFetcher, String url, String data) {
        super(configFetcher);
        this.path = url;
        this.endpoint = url;
        this.contentType = data;
    }

    @Override
    public JSONObject parse(InputStream stream) {
        return ConfigFetcher.parseResponse(configFetcher, stream);
    }
}
