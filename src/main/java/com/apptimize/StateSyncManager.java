/*
 * Keeps experiment state in step between a remote snapshot store and a local one, and reports each
 * state change to a script bridge. Events enter through recordEvent or enqueueEvent, pass through
 * the listener queue, and end in mergeSnapshot. That method evaluates conditions, rules and
 * assignments, stores a PendingState through saveState, and submits the merged ConfigSnapshot to a
 * background worker. handleIncoming and restoreState are the receiving side: a replicated config
 * makes the local store current through commitSnapshot, and a null payload returns to the remote
 * store. currentSnapshot, the switch between the two stores, and pendingState are guarded by the
 * instance monitor in most methods.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class StateSyncManager implements JsCallSource {
    /**
     * Class simple name, used as the tag for every log call in this class.
     */
    static final String TAG;
    /**
     * Log messages and bridge event names, each read at a fixed index; every one of the eighteen
     * entries is used somewhere below.
     */
    private static final String[] STRINGS;
    /**
     * Always refers to either remoteSnapshot or localSnapshot; isLocalSnapshot compares
     * references, so anything assigned here must be one of those two objects.
     */
    SnapshotStore currentSnapshot;
    /**
     * A copy-on-write list lets refresh iterate without the monitor while addObserver adds under
     * it.
     */
    List<SessionObserver> observers = new CopyOnWriteArrayList<>();
    private final String appVersion;
    /**
     * Built in the constructor over the local cache; becomes current when a replicated config is
     * committed.
     */
    private final SnapshotStore localSnapshot;
    /**
     * Last merged, restored or rebuilt state; null until the first of these, and getStateChecksum
     * and getActiveKeys then treat both key sets as empty.
     */
    private PendingState pendingState;
    private EventDispatcher jsBridge;
    private final ExperimentManager experimentStore;
    private final UserStore userStore;
    private final FeatureFlagStore assignmentHelper;
    private final List<Listener> eventListeners;
    private final String userId;
    private VersionProvider versionProvider;
    /**
     * The store passed to the constructor; recordEvent pushes onto it even while the local store
     * is current.
     */
    private final SnapshotStore remoteSnapshot;
    /**
     * Counts flushPending calls made while the local store is current; commitSnapshot sets it back
     * to zero.
     */
    private int retryCount = 0;
    private final ConfigProvider configProvider;
    /**
     * Cache whose data syncWithServer rebuilds pendingState from when the stored payload is not a
     * ConfigEvent.
     */
    private Storage settings;

    static {
        STRINGS = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
        TAG = StateSyncManager.class.getSimpleName();
    }

    /**
     * Both currentSnapshot and remoteSnapshot start as the given store. A separate local store is
     * then opened over the second cache, and the bridge is built with three callable methods and
     * the worker as its source.
     */
    public StateSyncManager(SnapshotStore snapshotStore, Storage flushableCache, Storage localFlushableCache, List<Listener> eventListeners, ExperimentManager experimentStore, UserStore userStore, FeatureFlagStore assignmentHelper, String appVersion, String userId, ConfigProvider configProvider, VersionProvider versionProvider) {
        this.currentSnapshot = snapshotStore;
        this.remoteSnapshot = snapshotStore;
        this.settings = flushableCache;
        this.eventListeners = eventListeners;
        this.experimentStore = experimentStore;
        this.userStore = userStore;
        this.assignmentHelper = assignmentHelper;
        this.appVersion = appVersion;
        this.userId = userId;
        this.configProvider = configProvider;
        this.versionProvider = versionProvider;
        Logger.logInfo(TAG, STRINGS[5]);
        this.localSnapshot = new SnapshotStore(localFlushableCache, configProvider, true);
        // If the local cache already holds a snapshot, the session starts in local mode, so
        // isLocalSnapshot is true straight after construction.
        if (localSnapshot.getCurrent() != null) {
            currentSnapshot = localSnapshot;
            localSnapshot.discard();
        }
        try {
            // Each getDeclaredMethod lookup must match a declared name and exact parameter types,
            // or it throws NoSuchMethodException, which is caught below.
            jsBridge = new EventDispatcherBuilder(this)
                    .withMethod(STRINGS[6], StateSyncManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .withMethod(STRINGS[3], StateSyncManager.class.getDeclaredMethod(""))
                    .withMethod(STRINGS[4], StateSyncManager.class.getDeclaredMethod("", Map.class))
                    .withSource(configProvider.getWorker());
        } catch (NoSuchMethodException e) {
            // A failed lookup is only logged locally, and construction continues.
            Logger.logWarningLocal(TAG, STRINGS[7], e);
        }
    }

    // Strings are stored XOR-encoded with a five-character key.
    private static String decode(String encoded) {
        // Works on a char array copy, so the input string itself is not changed.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, so index 7 uses the same key as index 2.
            switch (index % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    @Override
    public synchronized long getStateChecksum() {
        Adler32 adler32 = new Adler32();
        Set<Long> keyIds = new HashSet<Long>();
        Set<String> keyNames = new HashSet<String>();
        if (pendingState != null) {
            keyIds = pendingState.getKeyIds();
            keyNames = pendingState.getKeyNames();
        }
        Checksum.update(adler32, Checksum.of(keyIds));
        Checksum.update(adler32, Checksum.of(keyNames));
        return adler32.getValue();
    }

    final synchronized boolean isLocalSnapshot() {
        // Reference comparison, not equals: true only while currentSnapshot is the local store.
        return currentSnapshot != remoteSnapshot;
    }

    public synchronized StateSnapshot getCurrentSnapshot() {
        return currentSnapshot.getCurrent();
    }

    public synchronized PendingState getPendingState() {
        return pendingState;
    }

    public synchronized Set<Long> getActiveKeys() {
        // Falls back to an immutable empty set when nothing is pending.
        return pendingState != null ? pendingState.getKeyIds() : Collections.<Long>emptySet();
    }

    /**
     * The foreground, background and session-end callbacks are accepted and do nothing here.
     */
    @Override
    public void onAppForeground() {
    }

    @Override
    public void onAppBackground() {
    }

    @Override
    public void onSessionEnd() {
    }

    /**
     * In remote mode the event goes to enqueueEvent without forcing, so it merges only when it
     * counts as newer.
     */
    public synchronized void recordEvent(ConfigEvent configEvent, String eventName, String eventValue, ConfigSnapshot snapshot, Set<Long> keys, Environment environment) {
        if (!isLocalSnapshot()) {
            enqueueEvent(configEvent, eventName, eventValue, false, snapshot, keys, environment);
            if (BuildFlags.mode == 0) return;
        }
        // In local mode the event is recorded and not merged: a StateSnapshot stamped with the
        // timer provider's current time is pushed onto the remote store.
        StateSnapshot stateSnapshot = new StateSnapshot(userId, eventName, eventValue, configProvider.getTimerProvider().current(), configEvent, keys);
        remoteSnapshot.push(stateSnapshot);
    }

    /**
     * Applies the current store's latest snapshot, then runs the callback. A ConfigEvent payload
     * is merged through ApplyResultsTask. Other payloads rebuild pendingState from cached settings
     * before the callback task runs. With no stored snapshot the callback runs at once.
     */
    public synchronized void syncWithServer(ConfigSnapshot snapshot, Set<Long> keys, Environment environment, Runnable callback) {
        StateSnapshot stateSnapshot = currentSnapshot.getCurrent();
        if (stateSnapshot != null) {
            SyncItem syncItem = stateSnapshot.getPayload();
            if (syncItem instanceof ConfigEvent) {
                notifyListeners(syncItem, new ApplyResultsTask(this, (ConfigEvent) syncItem, snapshot, stateSnapshot, keys, environment, callback));
                if (BuildFlags.mode == 0) return;
            }
            // This path takes state from the settings cache instead of running a merge.
            pendingState = PendingStateBuilder.build(settings.getData(), configProvider);
            notifyListeners(syncItem, new RunCallbackTask(this, callback));
            if (BuildFlags.mode == 0) return;
        }
        // Nothing is stored to apply, so the callback runs synchronously on the caller's thread
        // while the monitor is still held.
        Logger.logDebugForced(TAG, STRINGS[2]);
        callback.run();
    }

    synchronized void applyUpdate(SyncItem syncItem, ConfigSnapshot snapshot, StateSnapshot stateSnapshot, Set<Long> keys, Environment environment) {
        // The update merges only when no snapshot is current or the current payload's version is
        // not above the update's. For example, with current version 5, an update of version 4 is
        // dropped, while 5 or 6 merges. The payload must be a ConfigEvent, because of the cast
        // below.
        StateSnapshot latest = getCurrentSnapshot();
        // A newer snapshot arrived meanwhile; this update is stale.
        if (latest == null || latest.getPayload().getVersion() <= syncItem.getVersion()) {
            mergeSnapshot((ConfigEvent) syncItem, snapshot, stateSnapshot, keys, environment);
        }
    }

    /**
     * Both factories build the same PreprocessingRunnable from the item, the queue and the task.
     */
    private static Runnable createDispatchTask(SyncItem syncItem, ListenerQueue<Listener> listenerQueue, Runnable runnable) {
        return new PreprocessingRunnable(listenerQueue, runnable, syncItem);
    }

    /**
     * Package-visible counterpart of createDispatchTask with an identical result.
     */
    static Runnable createNotifyTask(SyncItem syncItem, ListenerQueue<Listener> listenerQueue, Runnable runnable) {
        return new PreprocessingRunnable(listenerQueue, runnable, syncItem);
    }

    /**
     * A fresh ListenerQueue is built over eventListeners on each call. The task runs on the
     * caller's thread, and it runs under the monitor when reached from enqueueEvent.
     */
    private void dispatchToListeners(SyncItem syncItem, Runnable runnable) {
        ListenerQueue<Listener> listenerQueue = ListenerQueue.of(eventListeners);
        Runnable dispatchItem = createDispatchTask(syncItem, listenerQueue, runnable);
        dispatchItem.run();
    }

    /**
     * Same flow as dispatchToListeners; it is reached from syncWithServer while the monitor is
     * held.
     */
    private void notifyListeners(SyncItem syncItem, Runnable runnable) {
        ListenerQueue<Listener> listenerQueue = ListenerQueue.of(eventListeners);
        Runnable notifyItem = createNotifyTask(syncItem, listenerQueue, runnable);
        notifyItem.run();
    }

    void flushPending() {
        // Acts only while the worker is enabled and the local store is current. The first call
        // discards the local store's current entry, and the second returns to the remote store.
        // After that, isLocalSnapshot is false and later calls do nothing until commitSnapshot
        // resets the count.
        if (configProvider.getWorker().isEnabled() && isLocalSnapshot()) {
            retryCount++;
            if (retryCount == 2) {
                rollbackToRemote();
                if (BuildFlags.mode == 0) return;
            }
            if (retryCount == 1) {
                currentSnapshot.discard();
            }
        }
    }

    public void commitSnapshot(ConfigEvent configEvent) {
        // The switch to the local store and the counter reset happen together under the monitor,
        // so no reader sees one without the other.
        synchronized (this) {
            retryCount = 0;
            Logger.logInfo(TAG, STRINGS[8]);
            currentSnapshot = localSnapshot;
            currentSnapshot.discard();
            currentSnapshot.reset();
        }
        // The experiment store and the bridge are called after the monitor is released. The event
        // is queued with an empty event name, a null value and the true flag.
        experimentStore.queueEvent(configEvent, "", null, true);
        try {
            // getStateChecksum takes the monitor again for its own read. If the raw config cannot
            // be turned into a map, the failure is logged and reported, but the switch to local
            // mode above stays in place.
            jsBridge.trackEvent(STRINGS[9], getStateChecksum(), new Object[]{JsonMapper.toMap(configEvent.getRaw())});
        } catch (JSONException e) {
            Logger.logWarningForced(TAG, STRINGS[10], e);
            configProvider.getErrorReporter().report(ErrorCode.STATE_SYNC_FAILED, e);
        }
    }

    public void rollbackToRemote() {
        SyncItem syncItem = null;
        StateSnapshot snapshot;
        synchronized (this) {
            // The local entry is discarded before the switch, so a later return to local mode does
            // not pick it up.
            currentSnapshot.discard();
            currentSnapshot = remoteSnapshot;
            snapshot = currentSnapshot.getCurrent();
            if (snapshot != null) {
                syncItem = snapshot.getPayload();
            }
        }
        // instanceof is false for null, so an empty remote store queues nothing, but the bridge is
        // still told of the rollback.
        if (syncItem instanceof ConfigEvent) {
            experimentStore.queueEvent((ConfigEvent) syncItem, snapshot.getEventName(), snapshot.getEventValue(), true);
        }
        // The bridge call carries a single null argument, unlike commitSnapshot, which sends the
        // config map.
        jsBridge.trackEvent(STRINGS[1], getStateChecksum(), new Object[]{null});
    }

    public void handleIncoming(Map<Object, Object> raw) {
        // A null payload means the replicated side dropped its config, so this side returns to the
        // remote store.
        if (raw == null) {
            this.rollbackToRemote();
            if (BuildFlags.mode == 0) {
                return;
            }
        }

        ConfigEvent configEvent = null;

        try {
            // A parse failure is logged and reported as STATE_SYNC_FAILED, leaves configEvent
            // null, and so commits nothing.
            configEvent = ConfigEvent.fromJson(JsonMapper.toJsonObject(raw), this.configProvider);
        } catch (JSONException e) {
            Logger.logWarningForced(TAG, STRINGS[0], e);
            this.configProvider.getErrorReporter().report(ErrorCode.STATE_SYNC_FAILED, e);
        }

        if (configEvent != null) {
            this.commitSnapshot(configEvent);
        }
    }

    synchronized void enqueueEvent(ConfigEvent configEvent, String eventName, String eventValue, boolean force, ConfigSnapshot snapshot, Set<Long> keys, Environment environment) {
        // Builds a snapshot of this event for the current user with the current time. If it is
        // forced or counts as newer than the stored one, it goes through the listeners to a
        // MergeTask. Otherwise it is only pushed onto the current store. For example, with a
        // stored snapshot of version 3 for the same event name and ids, a new version 3 is only
        // pushed, while version 4 merges.
        StateSnapshot stateSnapshot = currentSnapshot.getCurrent();
        StateSnapshot newSnapshot = new StateSnapshot(userId, eventName, eventValue, configProvider.getTimerProvider().current(), configEvent, keys);
        if (force || isNewerSnapshot(stateSnapshot, newSnapshot)) {
            int version = configEvent.getVersion();
            Runnable task = new MergeTask(this, version, newSnapshot, configEvent, snapshot, keys, environment);
            dispatchToListeners(configEvent, task);
        } else {
            currentSnapshot.push(newSnapshot);
        }
    }

    /**
     * Converts each PageEntry's JSON into a plain map under the same key, which is the shape the
     * bridge is sent.
     */
    private static Map<String, Map<Object, Object>> toRawMap(Map<String, PageEntry> map) throws JSONException {
        Map<String, Map<Object, Object>> rawMap = new HashMap<>();
        for (Map.Entry<String, PageEntry> entry : map.entrySet()) {
            Map<Object, Object> rawVal = JsonMapper.toMap(entry.getValue().getJson());
            rawMap.put(entry.getKey(), rawVal);
            if (BuildFlags.mode != 0) return rawMap;
        }
        return rawMap;
    }

    /**
     * Reverses toRawMap for data from the bridge. The parsed object must be a PageEntry; a
     * ClassCastException is rethrown as JSONException, so restoreState's one handler covers both
     * failures.
     */
    private Map<String, PageEntry> fromRawMap(Map<String, Map<Object, Object>> map) throws JSONException {
        Map<String, PageEntry> result = new HashMap<String, PageEntry>();

        for (Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                result.put(entry.getKey(), (PageEntry) KeyUtil.fromJson(JsonMapper.toJsonObject(entry.getValue()), this.configProvider));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }

            if (BuildFlags.mode != 0) {
                break;
            }
        }

        return result;
    }

    private synchronized void restoreState
            (Map<Object, Object> snapshotJson, Map<String, Map<Object, Object>> assignedValues, Map<String, Map<Object, Object>> overrideValues, Map<String, Long> timestamps, Set<Long> keyIds, Set<String> keyNames, List<Object> experimentsJson) {
        try {
            StateSnapshot snapshot = StateSnapshot.fromJson(JsonMapper.toJsonObject(snapshotJson), this.configProvider);
            Map<String, PageEntry> assigned = this.fromRawMap(assignedValues);
            Map<String, PageEntry> overrides = this.fromRawMap(overrideValues);
            List<ExperimentBundle> experiments = ExperimentBundle.listFromJson(JsonMapper.toJsonArray(experimentsJson));
            this.pendingState = new PendingState(snapshot, assigned, overrides, timestamps, keyIds, keyNames, experiments);
        } catch (JSONException e) {
            // JSON and evaluation failures log different messages but report the same error code.
            Logger.logWarningForced(TAG, STRINGS[15], e);
            this.configProvider.getErrorReporter().report(ErrorCode.STATE_SYNC_FAILED, e);
        } catch (EvaluationException e) {
            Logger.logWarningForced(TAG, STRINGS[14], e);
            this.configProvider.getErrorReporter().report(ErrorCode.STATE_SYNC_FAILED, e);
        }
    }

    private synchronized void saveState(StateSnapshot snapshot, Map<String, PageEntry> assignedValues, Map<String, PageEntry> overrideValues, Map<String, Long> timestamps, Set<Long> keyIds, Set<String> keyNames, List<ExperimentBundle> experiments) {
        // pendingState is set before the bridge call, so the checksum sent already reflects the
        // new key ids and names. If serialization then fails, the local state stays updated even
        // though the bridge got nothing.
        PendingState state = new PendingState(snapshot, assignedValues, overrideValues, timestamps, keyIds, keyNames, experiments);
        this.pendingState = state;

        try {
            this.jsBridge.trackEvent(STRINGS[16], this.getStateChecksum(), new Object[]{JsonMapper.toMap(snapshot.getData()), toRawMap(assignedValues), toRawMap(overrideValues), timestamps, keyIds, keyNames, JsonMapper.toList(ExperimentBundle.listToJson(experiments))});
        } catch (JSONException e) {
            Logger.logWarningForced(TAG, STRINGS[17], e);
            this.configProvider.getErrorReporter().report(ErrorCode.STATE_SYNC_FAILED, e);
        }
    }

    synchronized void mergeSnapshot(ConfigEvent configEvent, ConfigSnapshot snapshot, StateSnapshot stateSnapshot, Set<Long> activeKeys, Environment environment) {

        // Copying the item list keeps the published ConfigSnapshot from sharing the input's list
        // object.
        List<Snapshot> items = new ArrayList<Snapshot>(snapshot.getItems());
        Map<Long, Snapshot> itemsById = snapshot.getItemsById();
        // Assignments are evaluated for the event's ids first. The environment is then extended
        // with those assignments, the version info and the config version, and every later
        // condition sees this extended environment.
        assignmentHelper.evaluate(configEvent.getIds(), environment);
        Environment assignedEnvironment = environment.withAssignments(assignmentHelper.getAssignments());
        assignedEnvironment = assignedEnvironment.withVersionInfo(versionProvider.getVersionInfo());
        assignedEnvironment = assignedEnvironment.withConfigVersion(configEvent.getVersion());

        Map<String, PageEntry> assignedValues = new HashMap<String, PageEntry>();
        Map<String, PageEntry> overrideValues = new HashMap<String, PageEntry>();
        Map<String, Long> commitTimestamps = new HashMap<String, Long>();
        Map<Long, Snapshot> liveState = new HashMap<Long, Snapshot>();
        Set<Long> keyIds = new HashSet<Long>();
        List<ExperimentBundle> experiments = new ArrayList<ExperimentBundle>();
        SettingsBuilder settingsBuilder = SettingsBuilder.defaults();
        // Event-level conditions are evaluated once, and a null list counts as met. The result
        // gates only the allOf half of each rule, so anyOf rules can still add experiments when
        // these conditions fail.
        boolean conditionsFailed = !allConditionsMet(configEvent.getConditions(), assignedEnvironment);
        // Overrides are computed only when the caller passed no active keys.
        if (activeKeys.isEmpty()) {
            computeOverrides(configEvent, overrideValues, commitTimestamps, experiments, assignedEnvironment, configProvider);
        }

        Set<String> keys = collectKeys(configEvent, activeKeys, assignedEnvironment);
        // Fills liveState, assignedValues, keyIds, the shared timestamps, experiments and the
        // settings builder through the visitor pipeline.
        computeAssignments(configEvent, itemsById, liveState, assignedValues, keyIds, commitTimestamps, experiments, settingsBuilder, activeKeys, assignedEnvironment, appVersion, configProvider);

        for (RuleEntry rule : configEvent.getRules()) {

            // A rule with an empty anyOf list and a null allOf list adds its experiment exactly
            // when the event-level conditions passed, because anyConditionMet gives false for the
            // empty list and allConditionsMet gives true for null.
            if (anyConditionMet(rule.getAnyOf(), assignedEnvironment) || (allConditionsMet(rule.getAllOf(), assignedEnvironment) && !conditionsFailed)) {
                experiments.add(rule.getExperiment());
            }

            if (BuildFlags.mode != 0) {
                break;
            }
        }

        // Keep items that the assignment pass did not replace.
        for (Map.Entry<Long, Snapshot> entry : itemsById.entrySet()) {

            if (!liveState.containsKey(entry.getKey())) {
                liveState.put(entry.getKey(), entry.getValue());
            }

            if (BuildFlags.mode != 0) {
                break;
            }
        }

        // Settings reach the user store before the state is saved and the results are published.
        userStore.apply(settingsBuilder.build());
        // The names from collectKeys are stored as key names, and the ids come from the assignment
        // pass; together they drive getStateChecksum.
        saveState(stateSnapshot, assignedValues, overrideValues, commitTimestamps, keyIds, keys, experiments);
        publishResults(new ConfigSnapshot(liveState, items, -1L));
        Logger.logVerboseForced(TAG, STRINGS[12] + keys);
        Logger.logInfoForced(TAG, STRINGS[11]);
    }

    static boolean anyConditionMet(List<Condition> conditions, Environment environment) {

        for (Condition condition : conditions) {

            // A null evaluation counts as not met, so only an explicit true returns early.
            Boolean conditionMet = condition.evaluate(environment);
            if (conditionMet != null && conditionMet.booleanValue()) {
                return true;
            }

            if (BuildFlags.mode != 0) {
                break;
            }
        }

        return false;
    }

    static boolean allConditionsMet(List<Condition> conditions, Environment environment) {

        // A null list counts as met, while a null evaluation of any one condition counts as
        // failure.
        if (conditions == null) {
            return true;
        }

        for (Condition condition : conditions) {
            Boolean conditionMet = condition.evaluate(environment);
            if (conditionMet == null || !conditionMet.booleanValue()) {
                return false;
            }

            if (BuildFlags.mode != 0) {
                break;
            }
        }

        return true;
    }

    private static Set<String> collectKeys(ConfigEvent configEvent, Set<Long> activeKeys, Environment environment) {
        // The filter and policy registered on the chain are the same objects wired into the
        // collector, so the collector can consult the state those visitors build while the event
        // is walked.
        PendingKeyCollector collector = new PendingKeyCollector();
        IdSetFilter idSetFilter = new IdSetFilter(activeKeys);
        collector.idFilter = idSetFilter;
        AccessPolicy accessPolicy = new AccessPolicy(environment);
        collector.accessPolicy = accessPolicy;
        ViewChain visitor = new ViewChain(collector);
        visitor.register(idSetFilter);
        visitor.register(accessPolicy);
        configEvent.accept(visitor);
        return collector.keys;
    }

    private static void computeAssignments
            (ConfigEvent configEvent,
             Map<Long, Snapshot> itemsById,
             Map<Long, Snapshot> liveState,
             Map<String, PageEntry> assignedValues,
             Set<Long> keyIds,
             Map<String, Long> timestamps,
             List<ExperimentBundle> experiments,
             SettingsBuilder settingsBuilder,
             Set<Long> activeKeys,
             Environment environment,
             String appVersion,
             ConfigProvider configProvider) {

        // Builds a visitor pipeline whose results land only in the maps, sets, lists and builder
        // passed in. The condition collector feeds a chain of the action collector and the event
        // forwarder.
        final ActionCollector actionCollector = new ActionCollector(itemsById, liveState, keyIds, assignedValues, timestamps, experiments, configProvider);
        final ConditionCollector conditionCollector = new ConditionCollector(null);
        final EnabledEventForwarder eventForwarder = new EnabledEventForwarder(settingsBuilder);
        final FilterChain forwarderChain = new FilterChain(actionCollector, eventForwarder);
        final FilterChain collectorChain = new FilterChain(conditionCollector, forwarderChain);
        final AccessPolicy accessPolicy = new AccessPolicy(environment);
        final ListSink listSink = new ListSink();
        final Tracker tracker = new Tracker();
        final IdSetFilter idSetFilter = new IdSetFilter(activeKeys);
        final SourceAdapter sourceAdapter = new SourceAdapter();
        final AssignmentPipeline pipeline = new AssignmentPipeline(appVersion, collectorChain);
        // The registered visitors are the same instances that the cross-references below point to.
        pipeline.register(accessPolicy);
        pipeline.register(idSetFilter);
        pipeline.register(listSink);
        pipeline.register(tracker);
        pipeline.register(sourceAdapter);
        // All wiring must be set before accept runs the event through the pipeline.
        tracker.listSink = listSink;
        tracker.accessPolicy = accessPolicy;
        tracker.idFilter = idSetFilter;
        listSink.pipeline = pipeline;
        conditionCollector.accessPolicy = accessPolicy;
        conditionCollector.idFilter = idSetFilter;
        conditionCollector.tracker = tracker;
        eventForwarder.tracker = tracker;
        actionCollector.sourceAdapter = sourceAdapter;
        actionCollector.tracker = tracker;
        configEvent.accept(pipeline);
    }

    private static void computeOverrides(ConfigEvent event, Map<String, PageEntry> overrideValues, Map<String, Long> timestamps, List<ExperimentBundle> experiments, Environment environment, ConfigProvider configProvider) {
        // Overrides, timestamps and experiments are written by the collector into the caller's
        // collections as the event is visited.
        ViewCollector collector = new ViewCollector(overrideValues, timestamps, experiments, configProvider);
        ResultSource resultSource = new ResultSource();
        collector.resultSource = resultSource;
        AccessPolicy accessPolicy = new AccessPolicy(environment);
        collector.accessPolicy = accessPolicy;
        ViewChain chain = new ViewChain(collector);
        chain = chain.register(accessPolicy);
        chain = chain.register(resultSource);
        event.accept(chain);
    }

    private static boolean isNewerSnapshot(StateSnapshot currentSnapshot, StateSnapshot stateSnapshot) {
        // The current snapshot is replaced by a merge when there is none, or when the new version
        // is higher, or when the stored payload is not a ConfigEvent, or when the event name or id
        // set differs. Only an equal or lower version with the same name and ids returns false.
        return currentSnapshot == null ||
                stateSnapshot.getPayload().getVersion() > currentSnapshot.getPayload().getVersion() ||
                !(currentSnapshot.getPayload() instanceof ConfigEvent) ||
                !stateSnapshot.getEventName().equals(currentSnapshot.getEventName()) ||
                !stateSnapshot.getIds().equals(currentSnapshot.getIds());
    }

    public synchronized void addObserver(SessionObserver observer) {
        observers.add(observer);
    }

    private synchronized void publishResults(ConfigSnapshot configSnapshot) {
        // The merged snapshot is handed to a PublishTask on the background pool. The bridge call
        // that follows carries the checksum of the pendingState that saveState has just set.
        configProvider.getWorker().submit(ThreadPools.BACKGROUND, new PublishTask(this, configSnapshot));
        jsBridge.trackEvent(STRINGS[13], getStateChecksum(), new Object[0]);
    }

    synchronized void flushTask() {

        // Flushing runs as a FlushTask on the background pool.
        Runnable flushTask = new FlushTask(this);
        configProvider.getWorker().submit(ThreadPools.BACKGROUND, flushTask);
    }

    /** The observers catch up: after a replicated call, or a sync that had no config to merge. */
    @Override
    public void refresh() {
        // Iterates a snapshot of the copy-on-write list without the monitor, so an observer added
        // during this pass is not reset until the next call.
        for (SessionObserver observer : observers) {
            observer.onSessionReset();
        }
    }
}
