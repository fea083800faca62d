/*
 * Tracks activities, view elements and other components, and links them to experiment data. The
 * constructor wires up a hook registry, an SdkConfig, a screenshot reporter and several listeners,
 * and queues a refresh if a snapshot already exists. Three caches each keep a TrackedScreen and a
 * path-segment list per key, filled lazily by the getOrCreate and bindings methods, which share
 * one TreeState. applyConfig parses experiment bundles and gives them to the page host with a new
 * generation, and the flush and release methods pass a target's bindings to the experiment
 * manager.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {
    static final String TAG = ViewTracker.class.getSimpleName();
    /**
     * Indices 0, 5 and 4 go to SegmentFactory for activities, elements and objects; indices 1 to 3
     * are read in applyConfig.
     */
    static private final String[] keys;

    static {
        // Stored XOR-encoded; decoded once when the class loads.
        String[] encoded = {"", "", "", "", "", ""};
        keys = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            // The guard keeps the do-while from reading chars[0] of an empty array.
            if (chars.length > 0) do {
                int mask;
                // The masks cycle with period five; for example, index 12 gives 12 % 5 = 2, so
                // mask 12.
                switch (index % 5) {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 44;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            keys[n] = new String(chars).intern();
        }
    }

    private final Analytics analytics;
    final ScreenshotReporter recorder;
    private HookRegistry hookRegistry;
    PageHost pageHost;
    private ListenerHub listenerHub;
    final ExperimentManager experimentManager;
    final Counters executor;

    final SdkConfig sdkConfig;
    final boolean restricted;

    /**
     * Holds one TrackedScreen and one binding list per activity, both created on the first
     * request.
     */
    private final TrackerCache<Activity> activityCache = new TrackerCache<>(true);
    final TrackerCache<Object> objectCache = new TrackerCache<>(true);
    /**
     * Keyed by element reference; getTrackedObjects reads its keys, and collectViewData and
     * getAllTrackers read its trackers.
     */
    TrackerCache<ElementRef> viewCache = new TrackerCache<>(false);

    /**
     * Weak keys let components be garbage-collected once nothing else holds them; each value
     * records whether the component's activity was enabled when trackObject ran.
     */
    final Map<Object, Boolean> visibilityMap = new WeakHashMap<>();
    /**
     * Every new tracker receives this state; applyConfig draws a new generation from it, and
     * attachListeners pushes it into a tracker.
     */
    TreeState rootState = TreeState.create();

    public ViewTracker(ClassLoader apkClassLoader,
                       ActivityRegistry activityLifecycleCallbacks,
                       final SettingsStore settingsStore,
                       final ConfigProvider configProvider,
                       final ExperimentManager experimentManager,
                       final Counters counters, PageHost pageHost,
                       boolean restricted) {

        final int mode = Counters.mode;
        executor = counters;
        this.pageHost = pageHost;

        this.experimentManager = experimentManager;
        this.listenerHub = new ListenerHub(counters, configProvider);
        this.listenerHub.addListener(new HubListener(this, null));

        hookRegistry = new HookRegistry();
        analytics = new Analytics(this);
        // SdkConfig needs the registry and the analytics created just above, and the registry then
        // delegates back to it before the hook modules are installed, so these steps must stay in
        // this order.
        sdkConfig = new SdkConfig(apkClassLoader, hookRegistry, counters, analytics, configProvider);

        this.restricted = restricted;

        this.hookRegistry.setDelegate(sdkConfig);
        initializeModules(hookRegistry, this.pageHost);

        recorder = new ScreenshotReporter(this, settingsStore, configProvider.getTimerProvider(), counters);
        // The lifecycle registry and the settings store are both optional; when one is null, its
        // listener is simply not registered.
        if (activityLifecycleCallbacks != null) {
            activityLifecycleCallbacks.addActivityListener(new ViewTrackerCallbacks(this, null));
        }
        if (settingsStore != null) {
            settingsStore.addListener(new SettingsChangeListener(this, null));
        }
        this.pageHost.setReporter(recorder);
        // At construction a refresh is queued with false, and only when a snapshot already exists;
        // refresh() instead cancels pending work and passes true.
        if (experimentManager.getSnapshot() != null) {
            scheduleRefresh(false);
        }

        experimentManager.addExperimentListener(new OutboxListener(this, null));
        // The fragment and view-loader listeners are added only when hooks are enabled.
        if (HookManager.isEnabled()) {
            if (activityLifecycleCallbacks != null) {
                ((LifecycleHooks) activityLifecycleCallbacks).addFragmentListener(new LifecycleHookListener(this, null));
            }
            sdkConfig.getViewHooker().addCallback(new LoaderListener(this, null));
        }
        if (mode != 0)
            Logger.strictMode = !Logger.strictMode;
    }

    /**
     * Installs each hook module into the dispatcher in a fixed order; the page's Resources are
     * fetched once and shared by the two resource installers.
     */
    private static void initializeModules(HookRegistry dispatcher, PageHost pageModel) {
        Resources resources = pageModel.getResources();
        ResourceHooks.install(dispatcher, resources);
        PageResourceHooks.install(dispatcher, resources, pageModel);
        TextViewHooks.install(dispatcher);
        ImageViewHooks.install(dispatcher, pageModel);
        ButtonHooks.install(dispatcher);
        CompoundButtonHooks.install(dispatcher);
        RatingBarBindings.bindRatingBar(dispatcher);
        ListViewHooks.install(dispatcher);
        ViewGroupHooks.install(dispatcher);
        WebViewHooks.install(dispatcher);
        MenuHooks.install(dispatcher);
        DialogHooks.install(dispatcher);
        PageHooks.install(dispatcher, pageModel);
    }

    private void scheduleRefresh(boolean immediate) {
        executor.schedule(new RefreshViewsTask(this, immediate));
    }

    /**
     * Checks the activity and the thread first. An activity that is not enabled yields an empty
     * array; otherwise the activity's own tracker JSON comes first, followed by trackers from the
     * whole element cache, which is not filtered by this activity.
     */
    public JSONArray collectViewData(final Activity activity) throws JSONException {
        final int mode = Counters.mode;
        executor.checkActivity(activity);
        executor.checkThread();
        final JSONArray result = new JSONArray();
        if (isActivityEnabled(activity)) {
            result.put(getOrCreateActivityTracker(activity).toJson());
            for (TrackedScreen tracker : viewCache.getTrackers()) {
                result.put(tracker.toJson());
                if (mode != 0)
                    break;
            }
        }
        return result;
    }

    /**
     * On a miss, a tracker is built from the shared TreeState and SdkConfig and cached, so later
     * calls for the same activity get that instance back.
     */
    final TrackedScreen getOrCreateActivityTracker(Activity activity) {
        executor.checkActivity(activity);
        executor.checkThread();
        TrackedScreen existing = activityCache.getTracker(activity);
        if (existing != null) {
            return existing;
        }
        TrackedScreen created = TrackedScreen.forActivity(activity, rootState, sdkConfig);
        activityCache.putTracker(activity, created);
        return created;
    }

    /**
     * Follows the same lazy pattern as for activities, keyed by the element reference, but only
     * the thread is checked here, not the activity.
     */
    TrackedScreen getOrCreateElementTracker(final Activity activity, final ElementRef view, final View decorView) {
        executor.checkThread();
        TrackedScreen existing = viewCache.getTracker(view);
        if (existing != null) {
            return existing;
        }
        TrackedScreen created = TrackedScreen.forElement(view, activity, decorView, rootState, sdkConfig);
        viewCache.putTracker(view, created);
        return created;
    }

    /**
     * genId is used only when a tracker is created, so a later call with a different generation
     * still returns the first tracker.
     */
    final TrackedScreen getOrCreateObjectTracker(Object component, View root, Integer genId) {
        executor.checkThread();
        TrackedScreen existing = objectCache.getTracker(component);
        if (existing != null) {
            return existing;
        }
        TrackedScreen created = TrackedScreen.forObject(component, root, genId, rootState, sdkConfig);
        objectCache.putTracker(component, created);
        return created;
    }

    /**
     * On a miss, builds a segment from keys[0] and the activity's class, wraps it in a
     * ComponentList bound to this tracker, and caches and returns that list.
     */
    List<PathSegment> getActivityBindings(Activity activity) {
        executor.checkActivity(activity);
        executor.checkThread();
        List<PathSegment> current = activityCache.getBindings(activity);
        if (current != null) {
            return current;
        }
        PathSegment segment = SegmentFactory.create(keys[0], activity.getClass(), null);
        ComponentList binding = new ComponentList(this, segment);
        activityCache.putBindings(activity, binding);
        return binding;
    }

    List<PathSegment> getElementBindings(Activity activity, ElementRef view) {
        executor.checkThread();
        List<PathSegment> binding = viewCache.getBindings(view);
        if (binding != null) {
            return binding;
        }
        // An element segment carries both the element's class and the activity's class; if
        // view.get() returned null here, getClass would throw.
        PathSegment segment = SegmentFactory.create(keys[5], view.get().getClass(), activity.getClass());
        ComponentList path = new ComponentList(this, segment);
        viewCache.putBindings(view, path);
        return path;
    }

    List<PathSegment> getObjectBindings(Object component, Integer genId) {
        executor.checkThread();
        List<PathSegment> binding = objectCache.getBindings(component);
        if (binding != null) {
            return binding;
        }
        // An object segment carries the component's class and the generation id in place of a
        // second class.
        PathSegment segment = SegmentFactory.createWithId(keys[4], component.getClass(), null, genId);
        ComponentList path = new ComponentList(this, segment);
        objectCache.putBindings(component, path);
        return path;
    }

    /**
     * Collects what each ElementRef key in the element cache currently refers to, not the
     * trackers.
     */
    public List<Object> getTrackedObjects() {
        final int mode = Counters.mode;
        List<Object> result = new ArrayList<>();
        for (ElementRef v : viewCache.getKeys()) {
            result.add(v.get());
            if (mode != 0)
                break;
        }
        return result;
    }

    /**
     * Activity trackers come first, then element trackers, then object trackers.
     */
    final List<TrackedScreen> getAllTrackers() {
        List<TrackedScreen> all = new ArrayList<>();
        all.addAll(activityCache.getTrackers());
        all.addAll(viewCache.getTrackers());
        all.addAll(objectCache.getTrackers());
        return all;
    }

    /**
     * Pending executor work is cancelled before an immediate refresh (true) is scheduled.
     */
    final void refresh() {
        executor.cancelAll();
        scheduleRefresh(true);
    }

    final void scheduleSync() {
        executor.enqueue(new SyncTask(this));
    }

    /**
     * The session id comes from an optional field. A missing or malformed bundle array is only
     * logged, and the reporter is initialized either way.
     */
    void applyConfig(final Activity activity, final JSONObject data) {
        executor.checkActivity(activity);
        executor.checkThread();
        recorder.setSessionId(data.optString(keys[1]));

        try {
            final List<ExperimentBundle> list = ExperimentBundle.listFromJson(data.getJSONArray(keys[2]));
            // Each apply gets its own generation number, which ApplyCallback receives together
            // with the parsed list.
            final Integer genId = rootState.nextGeneration();
            pageHost.apply(list, new ApplyCallback(this, genId, list));
        } catch (JSONException error) {
            Logger.logInfoForced(TAG, keys[3], error);
        }
        recorder.initialize();
    }

    void applyJson(final JSONObject data) {
        recorder.readSettings(data);
        recorder.setTargetCount(data);
    }

    /**
     * New layout and scroll forwarders are registered on each call, so calling it twice for one
     * decor view adds them twice. A null observer skips registration, a null tracker skips the
     * state update, and the reporter is initialized in every case.
     */
    void attachListeners(final TrackedScreen tracker, final View decorView) {
        executor.checkThread();
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new GlobalLayoutForwarder(this));
            observer.addOnScrollChangedListener(new ScrollChangedListener(this));
        }
        if (tracker != null) {
            tracker.update(rootState);
        }
        recorder.initialize();
    }

    final void onActivityVisible(Activity activity) {
        executor.attachActivity(activity);
        executor.post(new ActivityVisibleTask(this));
    }

    /**
     * Sends events only if bindings already exist for this activity; it never creates them.
     */
    final void flushActivity(Activity activity) {
        List<PathSegment> path = activityCache.getBindings(activity);
        if (path != null) {
            experimentManager.sendEvents(path);
        }
    }

    void removeActivity(final Activity activity) {
        executor.detachActivity(activity);
    }

    /**
     * The stored flag is a snapshot of whether the activity was enabled when this call ran.
     */
    void trackObject(Object component, Activity activity) {
        visibilityMap.put(component, isActivityEnabled(activity));
    }

    /**
     * Unlike flushObject, this queues the events with enqueueEvents rather than sending them.
     */
    void releaseObject(Object component) {
        List<PathSegment> path = objectCache.getBindings(component);
        if (path != null) {
            experimentManager.enqueueEvents(path);
        }
    }

    /**
     * Binding is deferred to the executor's queue, and the generation is passed along to the
     * binder.
     */
    void scheduleObject(Object component, View root, Integer genId) {
        executor.enqueue(new DeferredFragmentBinder(this, component, root, genId));
    }

    void flushObject(Object target) {
        List<PathSegment> path = objectCache.getBindings(target);
        if (path != null) {
            experimentManager.sendEvents(path);
        }
    }

    void bindElement(final ElementRef view, final View base) {
        executor.post(new ElementBinder(this, view, base));
    }

    /**
     * Events already bound to the element are sent right away, while its removal is posted to the
     * executor to run later.
     */
    void releaseElement(final ElementRef view) {
        List<PathSegment> path = viewCache.getBindings(view);
        if (path != null) {
            experimentManager.sendEvents(path);
        }
        executor.post(new ElementReleaser(this, view));
    }

    /**
     * An unrestricted tracker enables every activity; a restricted one enables only those that
     * DeviceUtils reports as explicitly enabled.
     */
    final boolean isActivityEnabled(Activity activity) {
        return !restricted || DeviceUtils.isActivityExplicitlyEnabled(activity);
    }
}
