package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

// GET of a config; the tag of the copy already held goes in the conditional header, so the server may answer 304
class ConfigAction extends ResponseParser<JSONObject> {

    ConfigAction(ConfigFetcher configFetcher, String url, String cachedTag) {
        super(configFetcher);
        this.path = url;
        this.endpoint = url;
        this.apiKey = cachedTag;
    }

    @Override
    public JSONObject parse(InputStream stream) {
        return ConfigFetcher.parseResponse(configFetcher, stream);
    }
}
