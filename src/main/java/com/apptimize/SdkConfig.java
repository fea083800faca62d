package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

// What the view engine's parts share: the hook registry, the main-thread queue, analytics and the nodes made so far.
class SdkConfig {
    static boolean debugMode;
    static boolean singlePass;
    static boolean flowFlag;

    private final ClassLoader classLoader;
    private final HookRegistry hookRegistry;
    private final Counters counters;
    private final Analytics analytics;
    private final ConfigProvider configProvider;
    private final Map<View, ViewNodeContract> nodes = new WeakHashMap<>();
    private ViewHooker loader;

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
    synchronized ViewHooker getLoader() {
        if (loader == null) {
            loader = new ViewHooker(this, classLoader, configProvider);
        }
        return loader;
    }

    boolean isTrackable(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    // A view keeps its node while it lives: a known view is moved under its new parent, a new one gets its subtree built.
    ViewNodeContract createNode(View view, StateNode parent, int index) {
        ViewNodeContract node = nodes.get(view);
        if (node != null) {
            node.rebind(parent, index);
            return node;
        }
        node = new ViewNodeTracker(view, parent, index, this);
        nodes.put(view, node);
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            ((AdapterView<?>) view).getAdapter().registerDataSetObserver(new AdapterViewTracker(node, view));
        }
        node.update();
        return node;
    }

    ViewNodeContract getNode(View view) {
        return nodes.get(view);
    }

    // A released screen's root view gets a new node if it is tracked again.
    void forgetNode(View view) {
        nodes.remove(view);
    }
}
