package com.apptimize;

// GET of a config; the tag of the copy already held goes in the conditional header, so the server may answer 304
class ConfigAction extends ConnectionAction {

    ConfigAction(ConfigFetcher configFetcher, String url, String cachedTag) {
        super(configFetcher, url, null);
        this.apiKey = cachedTag;
    }
}
