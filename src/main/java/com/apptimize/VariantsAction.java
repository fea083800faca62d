package com.apptimize;

// POST of the given data; the answer is a JSON object
class VariantsAction extends ConnectionAction {

    VariantsAction(ConfigFetcher configFetcher, String url, String data) {
        super(configFetcher, url, data);
    }
}
