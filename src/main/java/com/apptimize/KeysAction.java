/*
 * Response parser that reduces a JSON object body to the set of its top-level names. The same URL
 * serves as both path and endpoint.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

// GET of a JSON object whose names are the keys
class KeysAction extends ResponseParser<Set<String>> {

    KeysAction(ConfigFetcher configFetcher, String url) {
        super(configFetcher);
        this.path = url;
        this.endpoint = url;
    }

    @Override
    public Set<String> parse(InputStream stream) {
        // A null from parseResponse is returned as null, which differs from the empty set that an
        // empty object {} yields.
        JSONObject response = ConfigFetcher.parseResponse(configFetcher, stream);
        if (response == null) {
            return null;
        }
        Set<String> keys = new HashSet<>();
        // Only the names are kept and all values are ignored, nested or not; for example,
        // {"a":1,"b":{}} gives {a, b}.
        for (Iterator<String> names = response.keys(); names.hasNext(); ) {
            keys.add(names.next());
        }
        return keys;
    }
}
