/*
 * Request entry whose writeJson adds the builder's path segments under "items", converted by
 * PathSegment.listToJson.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemsEntry extends RequestEntry {
    private final List<PathSegment> items;

    @SuppressWarnings("unchecked")
    ItemsEntry(ItemsBuilder<?> builder) {
        super(builder);
        this.items = ItemsBuilder.getItems(builder);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        // A builder without items leaves the key out rather than writing a null.
        if (items != null) {
            json.put("items", PathSegment.listToJson(items));
        }
    }
}
