package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

// Facts about a view for its JSON description.
final class ViewUtils {
    static final String ID = "id";

    private ViewUtils() {
    }

    // Where the view's parent sits in the window: added to the view's left and top.
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    static JSONObject getInfo(View view) throws JSONException {
        JSONObject info = new JSONObject();
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                info.put(ID, ResourceNameMapper.mapName(view.getResources().getResourceEntryName(view.getId())));
            } catch (android.content.res.Resources.NotFoundException e) {
                // a generated id has no name
            }
        }
        return info;
    }
}
