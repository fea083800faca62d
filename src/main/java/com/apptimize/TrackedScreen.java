/*
 * Holds one screen's root view with a single-segment path and the tree state derived from the root
 * state at that segment. The node tree is built from the root view only the first time update,
 * sync or toJson needs it. update re-derives the state and posts an evaluation task for the root
 * view, and sync posts a task that picks up new views. release forgets the node and runs a finish
 * task only if a node was built. The three factories differ only in how the segment is made: from
 * the activity class, the element class with its activity class, or the component class with a
 * generated id.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The tracked view tree of a screen: an activity, a shown element (dialog, popup) or a fragment-like object.
class TrackedScreen implements StateNode {
    private final PathSegment segment;
    private final View root;
    private final SdkConfig config;
    private TreeState state;
    private ViewNodeContract node;

    private TrackedScreen(PathSegment segment, View root, TreeState rootState, SdkConfig config) {
        this.segment = segment;
        this.root = root;
        this.config = config;
        // Derived with a NullLookup, so segment matching sees no extra lookup values; update()
        // repeats the same derivation against the newer root state.
        this.state = rootState.derive(segment, new NullLookup());
    }

    static TrackedScreen forActivity(Activity activity, TreeState rootState, SdkConfig config) {
        return new TrackedScreen(SegmentFactory.create(null, activity.getClass(), null),
                activity.getWindow().getDecorView(), rootState, config);
    }

    static TrackedScreen forElement(ElementRef element, Activity activity, View decorView, TreeState rootState, SdkConfig config) {
        return new TrackedScreen(SegmentFactory.create(null, element.get().getClass(), activity.getClass()), decorView, rootState, config);
    }

    static TrackedScreen forObject(Object component, View root, Integer genId, TreeState rootState, SdkConfig config) {
        return new TrackedScreen(SegmentFactory.createWithId(null, component.getClass(), null, genId), root, rootState, config);
    }

    // Made on first use, with its whole subtree.
    private ViewNodeContract getNode() {
        if (node == null) {
            node = config.createNode(root, this, 0);
        }
        return node;
    }

    @Override
    public TreeState getTreeState() {
        return state;
    }

    @Override
    public List<PathSegment> getPath() {
        List<PathSegment> path = new ArrayList<>();
        path.add(segment);
        return path;
    }

    // New changes were applied: the tree evaluates them again.
    void update(TreeState rootState) {
        state = rootState.derive(segment, new NullLookup());
        if (root != null) {
            config.getCounters().postForView(root, new NodeEvaluateTask(this, getNode()));
        }
    }

    void release() {
        if (node != null) {
            // Reached only when a node exists, so a screen that was never evaluated, synced or
            // serialized releases nothing.
            config.forgetNode(root);
            config.getCounters().execute(new NodeFinishTask(this, node));
        }
    }

    // Picks up views added to the tree.
    void sync() {
        if (root != null) {
            config.getCounters().postForView(root, new NodeRunnable(this, getNode()));
        }
    }

    JSONObject toJson() throws JSONException {
        // A screen without a root view serializes as an empty object, without building a node.
        return root == null ? new JSONObject() : getNode().toJson();
    }
}
