/*
 * Tracks one Android View through a weak reference and mirrors it as a node with child nodes, one
 * for each trackable direct child of a ViewGroup. refreshTree derives a TreeState from the parent
 * node's state plus this view's path segment and values. It then cascades to the children, sends
 * the view records' events to analytics and posts a view update. toJson walks the same tree to
 * describe geometry, class, path, flags, scroll state and hook bindings. The values map holds
 * per-binding values that applyValues writes back into the view, while onHookBound, guarded by the
 * updating flag and an in-progress set, schedules a binding update and refreshes the tree.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNodeTracker implements ViewNodeContract {
    /**
     * Weak, so the tracker does not keep the view alive; most methods that fetch the view treat a
     * collected view as empty and return early.
     */
    private final WeakReference<View> viewRef;
    /**
     * Parent-side node that supplies the base tree state and the path prefix; rebind replaces it
     * unless the tracker has been released.
     */
    private StateNode state;
    /**
     * Index of this view within its parent group; it goes into the path segment and the trace
     * text.
     */
    private Integer position;
    /**
     * Last applied tree state. It starts empty, so an initial refresh that also yields an empty
     * state is skipped entirely.
     */
    TreeState treeState;
    /**
     * Stored values per binding. applyValues writes them to the view, fillValues prefers them over
     * a binding's reported value, and scheduleValue ignores bindings that have no entry here.
     */
    Map<Binding<?, ?, ?>, Object> values;
    /**
     * Rebuilt from the view's current children by update and refreshChildren; used by the refresh
     * cascade, JSON output and node collection.
     */
    private List<ViewNodeContract> children;
    private final Analytics analytics;
    private final Counters counters;
    private final SdkConfig config;
    final HookRegistry hooks;

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    /**
     * Once set, rebind keeps the old state and position, and unforced refreshIfChanged calls
     * return at once.
     */
    private boolean released = false;
    private Integer lastVersion = null;
    /**
     * JSON records of the current tree state, replaced on each applied state; onShown and onHidden
     * choose the analytics events to send from these records by type.
     */
    private List<BaseJsonRecord> records = new ArrayList<>();
    /**
     * True while applyValues writes into the view, so hook callbacks caused by those writes are
     * ignored in onHookBound.
     */
    boolean updating = false;
    /**
     * Bindings whose onHookBound is currently running, so a re-entrant callback for the same
     * binding returns immediately.
     */
    private Set<Binding<?, ?, ?>> inProgress = new HashSet<>();
    static final String TAG = ViewNodeTracker.class.getSimpleName();
    /**
     * Texts for log, trace and exception messages and for JSON keys, looked up by fixed index.
     */
    static final String[] strings;

    // Embedded strings are decoded once at class load
    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XOR with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Takes the hook registry, counters and analytics from config once. The tree state starts
     * empty and there are no children until update builds them.
     */
    public ViewNodeTracker(View view, StateNode state, Integer position, SdkConfig config) {
        try {
            this.viewRef = new WeakReference<>(view);
            this.state = state;
            this.position = position;

            this.values = new HashMap<>();

            this.config = config;
            this.hooks = config.getHookRegistry();
            this.counters = config.getCounters();
            this.analytics = config.getAnalytics();
            this.children = new ArrayList<>();
            this.treeState = TreeState.empty();
            if (SdkConfig.flowFlag) {
                Logger.strictMode = !Logger.strictMode;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public void update() {
        try {
            // The tree is refreshed before the child list is rebuilt, so the refresh cascades to
            // the old children and the newly built ones are not refreshed here. On the first call
            // the list is empty.
            refreshTree();
            this.children = buildChildren();
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public void rebind(StateNode state, Integer position) {
        try {
            if (!released) {
                this.state = state;
                this.position = position;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        // The refresh runs even after release, using the unchanged state and position.
        refreshTree();
    }
    @Override
    public void release() {
        released = true;
    }


    private TreeState computeTreeState() {
        // A collected view yields an empty state. Otherwise the parent's tree state is derived
        // with this view's segment and a resolver over the hooks, the view and the values map.
        View view = viewRef.get();
        try {
            if (view == null) {
                return TreeState.empty();
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        PathSegment segment = resolvePathSegment(view);
        ViewValueResolver resolver = new ViewValueResolver(hooks, view, values);
        return state.getTreeState().derive(segment, resolver);
    }

    @Override
    public void refreshTree() {
        applyTreeState(computeTreeState());
    }

    private void applyTreeState(TreeState newState) {
        try {
            // Returns only when both old and new states are empty, skipping the child cascade and
            // analytics. If just one of them is empty, the new state is still applied.
            if (this.treeState.isEmpty() && newState.isEmpty()) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        // The reported record count is that of the previous state, because treeState is replaced
        // only afterwards.
        DebugTrace.traceView(strings[21] + position + strings[22] + this.treeState.getViewRecords().size(), viewRef.get());

        // The state is stored before the children refresh, so any child that reads this node's
        // getTreeState during its own refresh sees the new state.
        this.treeState = newState;
        // With flowFlag set, only the first child is refreshed. The other loops in this class that
        // check flowFlag likewise stop after one pass.
        for (ViewNodeContract child : children) {
            child.refreshTree();
            if (SdkConfig.flowFlag) {
                break;
            }
        }
        for (ViewRecord record : this.treeState.getViewRecords()) {
            DebugTrace.trace(strings[20], record);
            analytics.track(record.getEvent());
            if (SdkConfig.flowFlag) {
                break;
            }
        }
        // onShown and onHidden keep using these records until the next state is applied.
        records = this.treeState.getJsonRecords();
        postUpdate();
        lastVersion = newState.getVersion();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<ViewNodeContract> buildChildren() {
        // Positions count all children, so skipped ones leave gaps. For example, if only children
        // 0 and 2 are trackable, their nodes get positions 0 and 2. A collected or non-group view
        // gives an empty list.
        List<ViewNodeContract> children = new ArrayList<>();
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return children;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                try {
                    // With flowFlag set, the child is admitted without the trackable check.
                    if (config.isTrackable(viewGroup.getChildAt(i)) || SdkConfig.flowFlag) {
                        children.add(config.createNode(viewGroup.getChildAt(i), this, i));
                    }
                } catch (IllegalStateException e) {
                    throw e;
                }
                if (SdkConfig.flowFlag) {
                    break;
                }
            }
        }
        return children;
    }

    @Override
    public void refreshChildren() {
        // Swaps in a new child list and collects every node reachable from it. Each old child then
        // checks itself against that set, so an old child not found there resets its values and
        // sends its hidden events.
        List<ViewNodeContract> oldChildren = children;
        children = buildChildren();
        Set<StateNode> nodes = new HashSet<>();
        collectNodes(nodes);
        for (ViewNodeContract oldChild : oldChildren) {
            oldChild.refreshIfChanged(false, nodes);
            if (SdkConfig.flowFlag) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<StateNode> nodes) {
        // Adds descendants depth first, but never this node itself.
        for (ViewNodeContract child : children) {
            nodes.add(child);
            child.collectNodes(nodes);
            if (SdkConfig.flowFlag) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        // prepareSnapshot runs before the null check, so it is called even when the view is gone
        // and the result is an empty object.
        counters.prepareSnapshot();
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return new JSONObject();
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        JSONObject results = buildViewJson(view);
        // fillValues edits these binding objects in place before the array is attached to the
        // result.
        JSONArray bindings = hooks.collectViewData(view);
        try {
            fillValues(view, bindings);
            if (bindings.length() == 0) {
                Logger.logVerboseForced(TAG, strings[23] + view.getClass().getName());
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        // Children are serialized recursively, and both arrays are added under fixed keys only
        // after all entries are complete.
        JSONArray childJsons = new JSONArray();
        for (ViewNodeContract child : children) {
            childJsons.put(child.toJson());
            if (SdkConfig.flowFlag) {
                break;
            }
        }
        results.put(strings[25], childJsons);
        results.put(strings[24], bindings);
        return results;
    }

    private void fillValues(View view, JSONArray bindings) throws JSONException {
        // For each entry, finds the binding by its name field and copies a value into another
        // field. It uses the stored value from values if there is one, else the entry's own value
        // field; with flowFlag set, it always uses the entry's value and stops after the first
        // entry.
        for (int i = 0; i < bindings.length(); i++) {
            JSONObject json = bindings.getJSONObject(i);
            Binding binding = hooks.find(view, json.getString(strings[6]));
            Object val;
            if (values.containsKey(binding)) {
                val = values.get(binding);
                if (SdkConfig.flowFlag) {
                    val = json.get(strings[4]);
                }
            } else {
                val = json.get(strings[4]);
            }
            json.put(strings[5], val);
            if (SdkConfig.flowFlag) {
                break;
            }
        }
    }

    @Override
    public TreeState getTreeState() {
        return this.treeState;
    }

    @Override
    public List<PathSegment> getPath() {
        // A collected view gives an empty path. Otherwise this view's segment is appended directly
        // to the list returned by state.getPath(), so that list must accept additions.
        View view = viewRef.get();
        try {
            if (view == null) {
                return new ArrayList<>();
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        List<PathSegment> path = state.getPath();

        path.add(resolvePathSegment(view));

        return path;
    }

    protected PathSegment resolvePathSegment(View view) {
        // Each segment combines the view class, a fixed label and the position, so two siblings of
        // the same class differ only by index.
        return SegmentFactory.create(view.getClass(), strings[3], position);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        // Left and top are shifted by the ViewUtils offsets, while width and height are written
        // raw. For example, left 10 with an x offset of 100 is written as 110. The group
        // description is added only on API level 18 and above.
        Point offsets = ViewUtils.getOffset(view);
        JSONObject json = new JSONObject();
        try {
            json.put(strings[12], view.getLeft() + offsets.x);
            json.put(strings[11], view.getClass().getName());

            json.put(strings[16], PathSegment.listToJson(getPath()));
            json.put(strings[15], buildFlags(view));
            json.put(strings[13], buildScrollState(view));
            json.put(strings[8], view.getWidth());
            json.put(strings[14], view.getTop() + offsets.y);
            json.put(strings[10], view.getHeight());

            json.put(strings[17], ViewUtils.getInfo(view));
            if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= 18) {
                json.put(strings[9], ViewGroupInfo.describe((ViewGroup) view));
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        return json;
    }

    private JSONObject buildScrollState(View view) throws JSONException {
        // Scroll details are delegated to ScrollStateJson, which is given this tracker and the
        // view.
        return new ScrollStateJson(this, view);
    }


    protected JSONArray buildFlags(View view) {
        // Yields one flag entry when the view is clickable and an empty array otherwise.
        JSONArray res = new JSONArray();
        try {
            if (view.isClickable()) {
                res.put(strings[19]);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        return res;
    }

    @Override
    public void refreshIfChanged(boolean force, Set<StateNode> active) {
        // A forced call bypasses the released check only for this node, because children are
        // always visited with force false. A node missing from active resets its values and sends
        // hidden events, and its children are still visited.
        try {
            if (released && !force) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            if (!active.contains(this)) {
                resetValues();
                onHidden();
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        for (ViewNodeContract child : children) {
            child.refreshIfChanged(false, active);
            if (SdkConfig.flowFlag) {
                break;
            }
        }
    }

    private void resetValues() {
        // An empty ignore set means every stored value is rewritten wherever it differs from the
        // view's current value.
        applyValues(Collections.<Binding>emptySet());
    }

    void applyValues(Collection<Binding> ignored) {
        // Writes each stored value unless its binding is in ignored, and skips bindings whose
        // current view value already equals the stored one. If reading the current value fails
        // with a drawable-state or JSON error, a warning is logged and the value is still written,
        // because update stays true.
        try {
            boolean leave = SdkConfig.flowFlag;
            // prepareApply runs before the null check, so it is called even when the view has been
            // collected.
            counters.prepareApply();
            View view = this.viewRef.get();
            if (view == null) {
                return;
            }

            boolean prev;
            prev = this.updating;
            // Writes done under this flag make their hook callbacks return early; the finally
            // block restores the earlier value even when a write throws, which lets calls nest.
            this.updating = true;
            try {
                if (!values.isEmpty()) {
                    for (Map.Entry<Binding<?, ?, ?>, Object> ent : values.entrySet()) {
                        Binding binding = ent.getKey();
                        if (ignored.contains(binding) && !leave) {
                            continue;
                        }
                        boolean update = true;
                        try {
                            update = !ValueComparator.valuesEqual(binding.getValue(view), ent.getValue());
                        } catch (IllegalDrawableStateException e) {
                            Logger.logWarning(TAG, strings[1] + binding.getName(), e);
                        } catch (JSONException e) {
                            Logger.logWarning(TAG, strings[0] + binding.getName(), e);
                        }
                        if (update) {
                            binding.setValue(view, ent.getValue());
                        }
                        if (leave) {
                            break;
                        }
                    }
                }
            } finally {
                this.updating = prev;
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, propagates unchanged; sneakyThrow always throws, so
            // this throw never completes with a value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable leaves
        // without being wrapped.
        throw (T) thrown;
    }

    private void scheduleValue(Binding binding) {
        // Must run on the main thread or it throws IllegalStateException. A binding with no stored
        // value or a collected view is ignored; otherwise a BindingUpdateTask for this binding and
        // view is posted through counters.
        try {
            if (!DeviceUtils.isMainThread()) {
                throw new IllegalStateException(strings[18]);
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            if (!values.containsKey(binding)) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        final View view = viewRef.get();
        try {
            if (view == null) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        counters.post(new BindingUpdateTask(this, binding, view));
    }

    private void postUpdate() {
        // Posts a ViewUpdateTask tied to the view through counters; nothing is posted once the
        // view is collected.
        final View view = viewRef.get();
        try {
            if (view == null) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        counters.postForView(view, new ViewUpdateTask(this, view));
    }

    @Override
    public void onHookBound(Binding binding, Method method) {
        // Ignores callbacks while applyValues is writing or while this binding is already being
        // handled. Otherwise it schedules the binding's value and refreshes the tree, so it
        // inherits scheduleValue's main-thread requirement. The finally removes the binding even
        // when scheduling throws.
        try {
            if (updating || inProgress.contains(binding)) {
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        try {
            inProgress.add(binding);
            try {
                if (Settings.hookTracing) {
                    HookTracer.trace(binding, method);
                }
            } catch (IllegalStateException e) {
                throw e;
            }
            scheduleValue(binding);
            refreshTree();
        } finally {
            inProgress.remove(binding);
        }
    }

    @Override
    public void onShown() {
        // Sends analytics for the current records whose type matches one fixed type string.
        for (BaseJsonRecord record : records) {
            try {
                if (record.getType().equals(strings[2])) {
                    analytics.track(record.getEvent());
                }
            } catch (IllegalStateException e) {
                throw e;
            }
            if (SdkConfig.flowFlag) {
                break;
            }
        }
    }

    @Override
    public void onHidden() {
        // Counterpart of onShown for another record type; refreshIfChanged also calls it when this
        // node is missing from the active set.
        for (BaseJsonRecord record : records) {
            try {
                if (record.getType().equals(strings[7])) {
                    analytics.track(record.getEvent());
                }
            } catch (IllegalStateException e) {
                throw e;
            }
            if (SdkConfig.flowFlag) {
                break;
            }
        }
    }

}
