package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

// What the view engine's parts share: the hook registry, the main-thread queue, analytics and the nodes made so far.
class SdkConfig {
    // Opaque flags; stay false.
    static boolean debugMode;
    static boolean singlePass;
    static boolean flowFlag;

    private final ClassLoader classLoader;
    private final HookRegistry hookRegistry;
    private final Counters counters;
    private final Analytics analytics;
    private final ConfigProvider configProvider;
    private final Map<View, ViewNodeContract> nodes = new WeakHashMap<>();
    private final Set<View> roots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private ViewHooker viewHooker;

    SdkConfig(ClassLoader classLoader, HookRegistry hookRegistry, Counters counters, Analytics analytics, ConfigProvider configProvider) {
        this.classLoader = classLoader;
        this.hookRegistry = hookRegistry;
        this.counters = counters;
        this.analytics = analytics;
        this.configProvider = configProvider;
    }

    HookRegistry getHookRegistry() {
        return hookRegistry;
    }

    Counters getCounters() {
        return counters;
    }

    Analytics getAnalytics() {
        return analytics;
    }

    // Made on first use: its hooks are installed only when hooking is enabled.
    synchronized ViewHooker getViewHooker() {
        if (viewHooker == null) {
            viewHooker = new ViewHooker(this, classLoader, configProvider);
        }
        return viewHooker;
    }

    boolean isTrackable(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    // A view keeps its node while it lives: a known view is moved under its new parent and its children are looked at
    // again, a new one gets its subtree built and its show records tracked. The root of a screen (a fragment's view)
    // stays with its screen when the tree of an enclosing screen meets it.
    ViewNodeContract createNode(View view, StateNode parent, int index) {
        if (parent instanceof TrackedScreen) {
            roots.add(view);
        }
        ViewNodeContract node = nodes.get(view);
        if (node != null) {
            if (parent instanceof TrackedScreen || !roots.contains(view)) {
                node.rebind(parent, index);
                node.refreshChildren();
            }
            return node;
        }
        node = new ViewNodeTracker(view, parent, index, this);
        nodes.put(view, node);
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            ((AdapterView<?>) view).getAdapter().registerDataSetObserver(new AdapterViewTracker(node, view));
        }
        node.update();
        node.onShown();
        return node;
    }

    ViewNodeContract getNode(View view) {
        return nodes.get(view);
    }

    // A released screen's root view gets a new node if it is tracked again.
    void forgetNode(View view) {
        nodes.remove(view);
        roots.remove(view);
    }
}
