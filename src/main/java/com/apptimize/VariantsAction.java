package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

// POST of the given data; the answer is a JSON object
class VariantsAction extends ResponseParser<JSONObject> {

    VariantsAction(ConfigFetcher configFetcher, String url, String data) {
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
