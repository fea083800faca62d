package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

// A request answered with a JSON object: a POST of the given data, or a GET when there is none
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
