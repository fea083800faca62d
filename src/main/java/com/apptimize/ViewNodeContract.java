/*
 * A node of the tracked view tree. Nodes are created by the config, evaluated through update,
 * walked by collectNodes and refreshIfChanged, and serialized by toJson.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// A tracked view: it follows its changes, applies them and describes itself.
interface ViewNodeContract extends StateNode {
    void update();

    void rebind(StateNode state, Integer position);

    void release();

    void refreshTree();

    JSONObject toJson() throws JSONException;

    void refreshChildren();

    void collectNodes(Set<StateNode> nodes);

    void refreshIfChanged(boolean force, Set<StateNode> active);

    void onHookBound(Binding binding, Method method);

    void onShown();

    void onHidden();
}
