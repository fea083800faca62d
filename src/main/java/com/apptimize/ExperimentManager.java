/*
 * Coordinates an A/B testing client: it holds the attribute, metric, tag, flag and assignment
 * stores and hands them to a StateSyncManager that syncs state with the server. Public calls for
 * attributes, pinning and tracking update those stores and then either start a refresh or mark
 * data as changed for the uploader. Sync results return through handleSyncResult and applyConfig,
 * which apply the pending state, acknowledge enrolled events and schedule uploads. Most methods
 * lock on this instance. Public entry points return early once the volatile shutdown flag is set.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Coordinates experiment state, attributes, event tracking and syncing.
 */
public class ExperimentManager {

    /**
     * Assigned in the static initializer from the simple class name and used as the tag for every
     * log call here.
     */
    static final String logTag;

    final boolean enabled;
    final EventSyncManager eventLog;
    final TimingOwner uploader;
    private final Context appContext;
    private final CustomDataStore sessionData;
    private final TagStore tagStore;
    private final SerialExecutor executor;
    private final boolean testingMode;
    private final StateSyncManager syncManager;
    private final SnapshotStore stateStore;
    private final MetricsStore metrics;
    private final AttributeStore attributes;
    private final FeatureFlagStore featureFlags;
    private final AssignmentTracker assignmentPolicy;
    private final AttributeProvider attributeProvider;
    private final String appKey;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    /**
     * Copy-on-write lists let listeners be added or removed while another thread iterates them,
     * without holding this instance's lock.
     */
    List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList<ExperimentListener>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private final TimerProvider identity;
    private ConfigProvider configProvider;
    private MethodProxy sessionReporter;
    /**
     * Running sum of the diffs counted by onPendingChanged; each time it returns to zero, a flush
     * is requested.
     */
    private int pendingCount = 0;
    private List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
    /**
     * Experiment ids this manager has already recorded an enrollment for. handleSyncResult clears
     * it, so the next enrollExperiment call after a sync counts again. This is not the set
     * returned by getEnrolledIds.
     */
    private final Set<Long> enrolledIds = new HashSet<Long>();
    /**
     * Pinned experiment ids. They are restored from the stored snapshot in the constructor,
     * changed by forceEnroll, unpinExperiment and clearPinned, and passed to every sync and event
     * call.
     */
    private final Set<Long> forcedIds;
    /**
     * Volatile because unsynchronized methods such as trackEvent and enrollExperiment read it
     * outside the lock.
     */
    volatile boolean shutdown = false;
    /**
     * Filled by initReflection. reportToAnalytics does nothing unless both this and setTagsMethod
     * are non-null.
     */
    private Method trackMethod = null;
    private Method setTagsMethod = null;
    private DeviceInfo deviceInfo;

    /**
     * String table used for log text, map keys and reflected class and method names. Index i holds
     * the decoded form of entry i of the encoded array.
     */
    private static final String[] TK2;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded in order into a new array, so indexes into TK2 line up with the
        // encoded array.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        TK2 = decoded;
        logTag = ExperimentManager.class.getSimpleName();
    }

    /**
     * Reverses the XOR mask applied to the string table.
     */
    private static String decode(String encoded) {
        // XORs every character with a key picked by its position modulo 5. Positions 0, 5, 10 use
        // the first key, positions 1, 6, 11 the second, and so on. XOR with the same key reverses
        // itself.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Constructs and wires.
     */
    public ExperimentManager(
            final SnapshotStore testStateStore,
            final EventSyncManager eventSyncManager,
            final CustomDataStore sessionData,
            final MetricsStore metrics,
            final AttributeStore attributeManager,
            final FeatureFlagStore featureFlagManager,
            final TagStore tagStore,
            final AssignmentTracker assignmentPolicy,
            final Apptimize.OnExperimentRunListener experimentRunListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners,
            final AttributeProvider attributeProvider,
            final String appKey,
            final String userId,
            final Map<String, Object> userAttributes,
            final Map<String, Object> deviceData,
            final Storage deviceDataSource,
            final Storage metaDataSource,
            final NetworkComponent networkingComponent,
            final TimingOwner uploader,
            final Context context,
            final ConfigProvider configProvider,
            final DeviceInfo deviceInfo,
            final boolean enabled,
            final boolean testingMode) {

        // configProvider is dereferenced before any other field is set, so it must not be null.
        this.identity = configProvider.getTimerProvider();

        // Set up hands
        this.stateStore = testStateStore;
        this.eventLog = eventSyncManager;
        this.sessionData = sessionData;
        this.metrics = metrics;
        this.attributes = attributeManager;
        this.featureFlags = featureFlagManager;
        this.tagStore = tagStore;
        this.assignmentPolicy = assignmentPolicy;
        this.attributeProvider = attributeProvider;
        this.appKey = appKey;
        this.uploader = uploader;
        this.appContext = context;
        this.configProvider = configProvider;

        this.experimentRunListener = experimentRunListener;
        // A null list is allowed. Otherwise its elements are added to this manager's own
        // copy-on-write list.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.enabled = enabled;
        this.deviceInfo = deviceInfo;
        this.testingMode = testingMode;
        // Work from queueEvent and run notifications is handed to this executor instead of running
        // on the caller's thread.
        executor = new SerialExecutor(ThreadPools.executor);

        // Perform basic wiring
        initReflection();

        try {
            // Builds a proxy around this instance that runs on the configured worker.
            // onPendingChanged routes through it while that worker is not running. On
            // NoSuchMethodException the error is logged and construction continues.
            sessionReporter = new ProxyBuilder(this)
                    .addMethod(TK2[52], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(configProvider.getWorker());
        } catch (NoSuchMethodException e) {
            Logger.logErrorForced(logTag, TK2[51], e);
        }

        // Set up state assembly
        tagStore.setListener(new TagListener(this));
        // Assemblers are passed in this order: session data, tag data, then networking.
        List queryAssemblers = new ArrayList();
        queryAssemblers.add(new SdkSession(deviceInfo));
        queryAssemblers.add(tagStore.getQueryAssembler());
        queryAssemblers.add(networkingComponent);

        // Receives this manager as a back-reference, so every store field must already be
        // assigned. The uploader attachment and the session observer are set up only after it
        // exists.
        syncManager = new StateSyncManager(stateStore, deviceDataSource, metaDataSource, queryAssemblers, this, deviceInfo, featureFlagManager, appKey, userId, configProvider, tagStore.getTagSource());

        // bind hands together
        uploader.attach(this);

        syncManager.addObserver(new SessionListener(this));

        // Restore the experiments that were forced in previous sessions
        StateSnapshot current = stateStore.getCurrent();
        // The final forcedIds is assigned in both branches: the ids of the stored snapshot if
        // there is one, otherwise a new empty set.
        if (current != null) {
            forcedIds = current.getIds();
            Logger.logInfoForced(logTag, TK2[53] + forcedIds.toString());
        } else {
            forcedIds = new HashSet<Long>();
        }

        // Apply the initial user and device attributes
        refresh(userAttributes, deviceData);

    }

    /**
     * Updates metrics, state, logs events as appropriate.
     */
    synchronized void refresh(Map<String, Object> newUserAttribs, Map<String, Object> newDeviceAttribs) {
        // Passes an ExperimentsProcessedNotifier as the completion callback; setAttributes and
        // removeAttributes use the same callback.
        refreshWithCallback(newUserAttribs, newDeviceAttribs, new ExperimentsProcessedNotifier(this));
    }

    private synchronized void refreshWithCallback(final Map<String, Object> newUserAttribs, final Map<String, Object> newDeviceAttribs, final Runnable callback) {
        // The non-short-circuit | makes both setAttributes calls run. With || the device
        // attributes would be skipped whenever the user attributes changed. changed is true if
        // either store reported a change.
        final boolean changed = attributes.setAttributes(PropertyKey.USER, newUserAttribs) | attributes.setAttributes(PropertyKey.DEVICE, newDeviceAttribs);
        // The snapshot is taken before the sync and passed to the completion runnable, so later
        // processing compares against the metrics that were sent.
        final ConfigSnapshot workingMetrics = metrics.snapshot();

        syncManager.syncWithServer(workingMetrics, forcedIds, buildContext(),
                new CompletionRunnable(this, changed, workingMetrics, callback));
    }

    /**
     * Applies the pending state's assignments when one exists, and acknowledges enrolled events
     * only if attributes changed. It uploads when the synced snapshot is newer than the last
     * synced sequence, or when events are pending. For example, version 7 against synced sequence
     * 5 uploads, while 5 against 5 with nothing pending does not.
     */
    synchronized void applyConfig(boolean changed, ConfigSnapshot syncedMetrics) {
        Logger.logDebug(logTag, TK2[14]);

        PendingState ss = getSnapshot();
        if (ss != null) {
            // Apply the snapshot, setting our new assignments
            assignmentPolicy.apply(ss);
        }

        if (changed) {
            eventLog.ackEvents(getEnrolledIds());
        }

        // Upload when there are newer metrics or pending events
        if (syncedMetrics.getVersion() > metrics.getSyncedSequence() || eventLog.hasPending()) {
            uploader.uploadNow();
        }

    }

    synchronized void recordEvent(final ConfigEvent event, final String metricName,
                                  final String readableName, final boolean metric) {

        if (shutdown) {
            return;
        }

        // Each event is queued with a fresh metrics snapshot, the pinned ids and a newly built
        // Environment.
        syncManager.enqueueEvent(event, metricName, readableName, metric,
                metrics.snapshot(), forcedIds, buildContext());
    }

    void queueEvent(final ConfigEvent event, final String metricName, final String readableName,
                    final boolean metric) {
        // Not synchronized: the caller only queues a MetaDataUpdateRunnable on the executor and
        // does not wait for this instance's lock.
        executor.execute(new MetaDataUpdateRunnable(this, event, metricName, readableName, metric));
    }

    public synchronized void sendEvent(final ConfigEvent event, final String metricName, final String readableName) {
        if (shutdown) {
            return;
        }

        syncManager.recordEvent(event, metricName, readableName,
                metrics.snapshot(), forcedIds, buildContext());
    }

    public synchronized void submitEvent(final ConfigEvent event) {
        if (shutdown) {
            return;
        }
        // Passes the event straight to the sync manager; no metrics or environment are attached
        // here.
        syncManager.commitSnapshot(event);
    }

    public synchronized void flush() {
        if (shutdown) {
            return;
        }
        syncManager.flushPending();
    }

    /**
     * Clears enrolledIds first, so enrollments after this sync are recorded again. A local result
     * removes events with revision -1. Otherwise the current state's revision is used, so a
     * current state must exist when local is false.
     */
    synchronized void handleSyncResult(boolean local, ConfigSnapshot snapshot) {
        enrolledIds.clear();
        if (local) {
            eventLog.removeEvents(-1, getEnrolledIds());
        } else {
            StateSnapshot state = getCurrentState();
            int rev = state.getPayload().getRevision();
            eventLog.removeEvents(rev, getEnrolledIds());
        }

        // Reapplies assignments from the latest pending state before metrics are marked synced.
        assignmentPolicy.apply(getSnapshot());

        metrics.markSynced(snapshot.getItemsById(), snapshot.getItems());

        Map<String, Object> properties = null;
        // A RuntimeException from the provider is logged and replaced with an empty map, so sync
        // handling still continues.
        try {
            properties = attributeProvider.getAll();
        } catch (RuntimeException e) {
            Logger.logWarning(logTag, TK2[8], e);
            properties = new HashMap<String, Object>();
        }

        // Enrolled events are acknowledged only if the new property attributes differ from the
        // stored ones.
        if (attributes.setAttributes(PropertyKey.PROPERTIES, properties)) {
            eventLog.ackEvents(getEnrolledIds());
        }

        // Ends by notifying the uploader and submitting both upload and sync tasks to the shared
        // pool. The tasks run later, not inside this lock.
        uploader.onDataChanged();
        scheduleUpload();
        scheduleSync();
    }

    final synchronized void scheduleUpload() {
        ThreadPools.threadPool.submit(new GatewayTask(this));
    }

    final synchronized void scheduleSync() {
        ThreadPools.threadPool.submit(new DeferredStartTask(this));
    }

    /**
     * The revision defaults to 0 when no current state exists; otherwise it is the current
     * payload's revision.
     */
    final synchronized Environment buildContext() {
        int rev = 0;
        if (getCurrentState() != null) {
            rev = getCurrentState().getPayload().getRevision();
        }
        return new Environment(attributeProvider, getUserAttributes(), getDeviceAttributes(),
                getFeatureFlags(),
                getCustomData(),
                getTags(),
                deviceInfo.getDeviceData(), rev);
    }

    /**
     * Adding an id that is already pinned changes nothing in the set, but still triggers a
     * refresh. The refresh uses empty maps, so attributes stay unchanged while a sync runs with
     * the new pinned ids. updateAssignments then stores those ids in the snapshot.
     */
    public synchronized void forceEnroll(Long experimentId) {
        if (shutdown) {
            return;
        }
        forcedIds.add(experimentId);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        updateAssignments();
    }

    public synchronized void unpinExperiment(Long experimentId) {
        if (shutdown) {
            return;
        }
        // Same sequence as forceEnroll: change the pinned set, refresh with empty attribute maps,
        // then store the ids.
        forcedIds.remove(experimentId);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        updateAssignments();
    }

    public synchronized void clearPinned() {
        if (shutdown) {
            return;
        }
        forcedIds.clear();
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        updateAssignments();
    }

    public synchronized void addExperimentListener(ExperimentListener listener) {
        experimentListeners.add(listener);
    }

    public synchronized void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Pushes a copy of the stored snapshot that carries the current pinned ids. With no stored
     * snapshot it logs an error and stores nothing.
     */
    public synchronized void updateAssignments() {
        if (shutdown) {
            return;
        }
        StateSnapshot current = stateStore.getCurrent();

        if (current == null) {
            Logger.logError(logTag, TK2[9]);
            return;
        }

        current = current.copyWith(forcedIds);

        stateStore.push(current);
    }

    /**
     * Stores the current state again with the current identity.
     */
    public synchronized void updateIdentity() {
        if (shutdown) {
            return;
        }
        StateSnapshot current = stateStore.getCurrent();

        if (current == null) {
            Logger.logError(logTag, TK2[13]);
            return;
        }

        // Same pattern as updateAssignments, but the copy carries the timer provider's current
        // value.
        current = current.copyWith(identity.current());

        stateStore.push(current);
    }

    /**
     * Returns null when no snapshot has been stored yet.
     */
    public synchronized Long getConfigVersion() {
        StateSnapshot current = stateStore.getCurrent();
        if (current != null) {
            return current.getConfigVersion();
        } else {
            return null;
        }
    }

    /**
     * Not synchronized. While the worker is not running, the diff is passed through the proxy and
     * not counted here. Otherwise diffs accumulate: +1, +1, -1, -1 gives 1, 2, 1, 0, and only the
     * last step requests flushTask, under the lock.
     */
    void onPendingChanged(Integer diff) {
        Logger.logDebugLocal(logTag, TK2[40] + diff);

        if (!configProvider.getWorker().isRunning()) {
            sessionReporter.invoke(TK2[42], diff);
            return;
        }

        pendingCount += diff.intValue();
        Logger.logDebugLocal(logTag, TK2[41] + pendingCount);

        if (pendingCount == 0) {
            synchronized (this) {
                syncManager.flushTask();
            }
        }
    }

    public void registerCallback(LifecycleMonitor activityLifecycleManager) {
        activityLifecycleManager.addListener(new ExperimentActivityListener(this));
    }

    public void enqueueEvents(List<PathSegment> events) {
        if (shutdown) {
            return;
        }
        eventLog.onBatchSent(events);
    }

    public void sendEvents(List<PathSegment> events) {
        if (shutdown) {
            return;
        }
        eventLog.sendBatch(events);
    }

    /**
     * Looks in the pending state's variables first, then in all variables, logging one of two
     * messages depending on whether the fallback is a PageView. The finally block runs after the
     * lock is released. It reports participation whenever the name maps to an experiment id, even
     * if no variable is found or the call returns early.
     */
    public PageEntry getVariable(String name) {
        if (shutdown) {
            return null;
        }
        Long experimentId = null;
        try {
            synchronized (this) {
                PendingState ss = getSnapshot();
                if (ss != null) {
                    experimentId = ss.getExperimentIds().get(name);

                    PageEntry v = ss.getVariables().get(name);
                    if (v != null) {
                        return v;
                    }

                    PageEntry interp = ss.getAllVariables().get(name);
                    if (interp != null) {
                        if (interp instanceof PageView) {
                            Logger.logDebugForced(logTag, TK2[57] + Element.describe(name) + TK2[54]);
                        } else {
                            Logger.logDebugForced(logTag, TK2[55] + Element.describe(name) + TK2[56]);
                        }
                    }
                    return interp;
                }
                return null;
            }
        } finally {
            if (experimentId != null) {
                notifyParticipated(experimentId.longValue());
            }
        }
    }

    private void notifyParticipated(long experimentId) {
        // Listeners are called on the caller's thread in registration order.
        for (EventListener listener : eventListeners) {
            listener.onTick(experimentId);
        }
    }

    private void notifyEvent(String name, EventSource type, Map<String, Object> params) {
        for (EventListener listener : eventListeners) {
            listener.onEvent(name, type, params);
        }
    }

    /**
     * Only a ConfigEvent payload can resolve experiments. Analytics reporting depends only on
     * isNewAssignment. The run notification is queued on the executor only when a listener is set
     * and the experiment was found.
     */
    private synchronized void onEnrolled(Long experimentId, boolean isNewAssignment) {
        PendingState ss = getSnapshot();
        if (ss == null) {
            return;
        }
        SyncItem payload = ss.getState().getPayload();
        if (!(payload instanceof ConfigEvent)) {
            return;
        }

        ExperimentInfo experiment = ((ConfigEvent) payload).getExperiment(experimentId.longValue());

        if (isNewAssignment) {
            reportToAnalytics(experiment);
        }

        if (experimentRunListener == null || experiment == null) {
            return;
        }

        executor.execute(new ExperimentRunNotifier(this, experiment, isNewAssignment));
    }

    /**
     * The listener is read under the lock but invoked outside it, so the callback runs without
     * holding this instance's lock.
     */
    void fireExperimentRun(ExperimentInfo experiment, boolean isNewAssignment) {
        Apptimize.OnExperimentRunListener lis;
        synchronized (this) {
            lis = experimentRunListener;
        }
        if (lis != null) {
            lis.onExperimentRun(experiment.getName(), experiment.getVariantName(), isNewAssignment);
        }
    }

    /**
     * Enrolls by experiment name without sending anything to the server. Only works for
     * experiments that are part of the current snapshot.
     */
    public synchronized void enrollByName(String experimentName) {
        // Requires the name to map to an id and to have a variable in the pending state.
        // Assignment and run notification happen on every call. Metrics, the ack and the upload
        // notice happen only the first time per sync, when enrolledIds.add returns true.
        if (shutdown) {
            return;
        }
        PendingState ss = getSnapshot();
        if (ss == null) {
            return;
        }
        Long experimentId = ss.getExperimentIds().get(experimentName);
        if (experimentId == null) {
            return;
        }
        if (!ss.getVariables().containsKey(experimentName)) {
            return;
        }

        boolean isNewAssignment = assignmentPolicy.markAssigned(experimentId.longValue());
        onEnrolled(experimentId, isNewAssignment);

        if (enrolledIds.add(experimentId)) {
            metrics.recordEnrollment(experimentId.longValue());
            eventLog.sendAck(experimentId.longValue());
            uploader.onDataChanged();
        }
    }

    /**
     * Informs this object that enrollment has occurred in an experiment.
     * This is synchronized because multiple threads can enroll in tests.
     */
    public void enrollExperiment(long experimentId) {
        // A repeat call in the same sync period only re-notifies with isNewAssignment false, and
        // only if the id is still active. A first call always records the enrollment; the ack and
        // assignment happen only for active ids. The two synchronized blocks are separate, so
        // other threads can run between them. The finally block reports participation outside the
        // lock, even if recording throws.
        if (shutdown) {
            DebugLog.log(TK2[38] + experimentId);
            return;
        }
        DebugLog.log(TK2[39] + experimentId);
        boolean isNewAssignment;

        synchronized (this) {
            if (!enrolledIds.add(experimentId)) {
                DebugLog.log(TK2[37], Long.valueOf(experimentId));
                if (getEnrolledIds().contains(experimentId)) {
                    DebugLog.log(TK2[36], Long.valueOf(experimentId));
                    onEnrolled(Long.valueOf(experimentId), false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                metrics.recordEnrollment(experimentId);
                if (getEnrolledIds().contains(experimentId)) {
                    DebugLog.log(TK2[35], Long.valueOf(experimentId));
                    eventLog.sendAck(experimentId);
                    isNewAssignment = assignmentPolicy.markAssigned(experimentId);
                    onEnrolled(Long.valueOf(experimentId), isNewAssignment);
                }

                uploader.onDataChanged();
            }
        } finally {
            notifyParticipated(experimentId);
        }
    }

    /*
     * Analytics API
     */

    public void trackMetric(String name, double value) {
        // Adds the value to the named metric and sends it under one parameter key. Here listeners
        // are notified inside the lock, while trackEvent and trackEventWithType notify before
        // taking it.
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metrics.addValue(name, value);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(TK2[50], value);
            eventLog.trackEvent(name, EventSource.CUSTOM, params);

            notifyEvent(name, EventSource.CUSTOM, params);
            uploader.onDataChanged();
        }
    }

    public void trackCount(String name) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // Counts as 1.0 and sends an empty parameter map.
            metrics.addValue(name, 1.0);

            Map<String, Object> params = new HashMap<String, Object>();
            eventLog.trackEvent(name, EventSource.CUSTOM, params);

            notifyEvent(name, EventSource.CUSTOM, params);
            uploader.onDataChanged();
        }
    }

    public void trackEventWithType(String name, EventSource type,
                                   Map<String, Object> parameters) {

        // A null name throws before any listener or store is touched. INTERNAL and SYSTEM events
        // are logged to the event log but add no metric. Other types add 1.0 to a key made of the
        // type's prefix and the built metric name.
        if (shutdown) {
            return;
        }
        if (name == null) {
            throw new NullPointerException(TK2[49]);
        }

        notifyEvent(name, type, parameters);
        synchronized (this) {
            if (type != EventSource.INTERNAL && type != EventSource.SYSTEM) {
                String eventKey = buildMetricName(name, type, parameters);
                metrics.addValue(type.getV3Prefix() + eventKey, 1.0);
            }
            eventLog.trackEvent(name, type, parameters);
            uploader.onDataChanged();
        }
    }

    /**
     * Only SCREEN and PAGE types are affected; any other type returns the name unchanged. For
     * those two, the name argument is ignored and the result is built only from parameter values.
     * A separator is added only when the stub already has text. If none of the checked keys are
     * present, the result is empty.
     */
    private static String buildMetricName(String name, EventSource type,
                                          Map<String, Object> parameters) {

        // Only screen and page events get a metric name built from their parameters
        if (type != EventSource.SCREEN && type != EventSource.PAGE) {
            return name;
        }

        String metricNameStub = "";
        if (parameters.containsKey(TK2[30])) {
            metricNameStub += parameters.get(TK2[22]);
        }

        if (TK2[23].equals(parameters.get(TK2[24]))) {
            if (parameters.containsKey(TK2[17])) {
                if (metricNameStub.length() > 0) {
                    metricNameStub += TK2[18];
                }
                metricNameStub += parameters.get(TK2[16]);
            }
        } else if (TK2[21].equals(parameters.get(TK2[29]))) {
            if (parameters.containsKey(TK2[28])) {
                if (metricNameStub.length() > 0) {
                    metricNameStub += TK2[15];
                }
                metricNameStub += parameters.get(TK2[19]);
            }
        }

        if (parameters.containsKey(TK2[20])) {
            if (metricNameStub.length() > 0) {
                metricNameStub += TK2[25] + parameters.get(TK2[26]) + "";
            } else {
                metricNameStub += parameters.get(TK2[27]);
            }
        }

        return metricNameStub;
    }

    public void trackAttributes(String name, Map<String, Object> params) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // Records an attribute update event rather than a metric.
            eventLog.trackUpdate(name, params);
            uploader.onDataChanged();
        }
    }

    public void trackEvent(String name) {
        if (shutdown) {
            return;
        }
        // The same map instance goes to the listeners and the event log, and listeners are
        // notified before the lock is taken.
        Map<String, Object> params = new HashMap<String, Object>();
        notifyEvent(name, EventSource.CUSTOM, params);
        synchronized (this) {
            metrics.addValue(name, 1.0);
            eventLog.trackEvent(name, EventSource.CUSTOM, params);
            uploader.onDataChanged();
        }
    }

    public void recordValue(String name, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // setValue replaces the metric's value, whereas trackMetric adds to it.
            metrics.setValue(name, value);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(TK2[10], value);
            eventLog.trackEvent(name, EventSource.CUSTOM, params);

            notifyEvent(name, EventSource.CUSTOM, params);
            uploader.onDataChanged();
        }
    }

    /**
     * Gathers state, metrics, attributes, the synced sequence and pending events under the lock,
     * then uploads outside it, so network I/O does not block other calls. It returns with a
     * warning when there is no current snapshot or no experiments. If the connection is null,
     * nothing is marked as uploaded.
     */
    public void uploadEvents() {
        if (shutdown) {
            return;
        }
        StateSnapshot state;
        ConfigSnapshot metricsQueue;
        Map userAttributes;
        Map deviceAttributes;
        long connectionId;
        List events;
        List experiments;
        synchronized (this) {
            state = syncManager.getCurrentSnapshot();
            if (state == null) {
                Logger.logWarning(logTag, TK2[11]);
                return;
            }
            metricsQueue = metrics.snapshot();
            userAttributes = attributes.getSyncedAttributes();
            deviceAttributes = attributes.getDeviceAttributes();

            connectionId = metrics.getSyncedSequence();
            events = this.eventLog.loadPending();
            experiments = state.getPayload().getExperiments();

            if (experiments == null || experiments.size() == 0) {
                Logger.logWarning(logTag, TK2[12]);
                return;
            }
        }
        HttpURLConnection urlConnection;
        urlConnection = uploader.upload(experiments, state, metricsQueue, userAttributes, deviceAttributes, connectionId, events, getSnapshot());

        if (urlConnection != null) {
            // The same metrics snapshot that was uploaded is the one marked, so values added
            // during the upload stay unmarked.
            metrics.markUploaded(metricsQueue);
            this.eventLog.handleUploadResponse(events, urlConnection);
        }
    }

    public synchronized void shutdown() {
        // The flag is set first so concurrent entry points stop early. The shown code never sets
        // it back to false.
        shutdown = true;
        eventLog.stop();
        metrics.shutdown();
        uploader.shutdown();
    }

    /*
     * Client API
     */

    /**
     * User enrolled and not enrolled tests available for the current user.
     */
    public synchronized List<ExperimentBundle> getActiveTests() {
        // Returns a new empty list, not a shared one, when shut down or when there is no pending
        // state.
        if (shutdown) {
            return new ArrayList<ExperimentBundle>();
        }
        PendingState ss = syncManager.getPendingState();

        if (ss == null) {
            return new ArrayList<ExperimentBundle>();
        } else {
            return ss.getActiveTests();
        }
    }

    /*
     * State Management API
     */

    public synchronized StateSnapshot getCurrentState() {
        return syncManager.getCurrentSnapshot();
    }

    /**
     * Store a single user attribute.
     */
    public synchronized void setAttribute(String key, Object value) {
        setTypedAttribute(PropertyKey.USER, key, value);
    }

    public synchronized void setTypedAttribute(PropertyKey type, String key, Object value) {
        final String fKey = key;
        final Object fValue = value;

        // Wraps the single pair in a SingleAttributeMap and goes through setAttributes, so the
        // same shutdown check and change detection apply.
        setAttributes(type, new SingleAttributeMap(this, fKey, fValue));
    }

    public synchronized void setAttributes(PropertyKey type, Map<String, Object> attributes) {
        if (shutdown) {
            return;
        }

        // A resync starts only when the store reports a change and the current payload is a
        // ConfigEvent. Otherwise the attributes are stored without syncing.
        if (this.attributes.setAttributes(type, attributes)) {
            StateSnapshot current = syncManager.getCurrentSnapshot();
            if (current != null && current.getPayload() instanceof ConfigEvent) {

                refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                        new ExperimentsProcessedNotifier(this)
                );
            }
        }
    }

    public synchronized void removeAttributes(PropertyKey type) {
        if (shutdown) {
            return;
        }

        // Clears unconditionally. The resync condition ignores whether anything was actually
        // removed.
        attributes.clearAttributes(type);

        StateSnapshot current = syncManager.getCurrentSnapshot();
        if (current != null && current.getPayload() instanceof ConfigEvent) {
            refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                    new ExperimentsProcessedNotifier(this)
            );
        }
    }

    private synchronized void initReflection() {
        try {
            // If the class is missing, both methods stay null and only an info message is logged.
            // If a method is missing, an error is logged, and trackMethod may be set while
            // setTagsMethod stays null.
            Class clazz = Class.forName(TK2[48]);
            trackMethod = clazz.getDeclaredMethod(TK2[47], String.class, Map.class);
            setTagsMethod = clazz.getDeclaredMethod(TK2[46], String.class, String[].class);
            Logger.logInfoForced(logTag, TK2[44]);
        } catch (ClassNotFoundException e) {
            Logger.logInfoForced(logTag, TK2[43]);
        } catch (NoSuchMethodException e) {
            Logger.logErrorForced(logTag, TK2[45]);
        }
    }

    public synchronized void reportToAnalytics(ExperimentInfo experiment) {
        // Reporting only happens when both reflected methods were found and the flag is set
        if (trackMethod == null || setTagsMethod == null || !testingMode) {
            return;
        }
        try {
            String eventName = TK2[4];
            String experimentName = experiment.getName();
            String variantName = experiment.getVariantName();

            Map<String, Object> analyticsData = new HashMap<String, Object>();
            analyticsData.put(TK2[5], experiment.getName());
            analyticsData.put(TK2[0], experiment.getVariantName());
            // The names are joined with an empty string between them, so experiment "Checkout"
            // with variant "B" gives "CheckoutB". The tag list below is built the same way.
            analyticsData.put(TK2[1], experimentName + "" + variantName);

            // Invoked with a null receiver, so the reflected methods are called as static methods.
            trackMethod.invoke(null, eventName, analyticsData);

            Map<String, ApptimizeTestInfo> testMap = getTestInfo();
            List<String> testNames = new ArrayList<String>();
            for (String testName : testMap.keySet()) {
                ApptimizeTestInfo testInfo = testMap.get(testName);
                if (testInfo.userHasParticipated()) {
                    testNames.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
            }

            setTagsMethod.invoke(null, eventName, testNames.toArray(new String[testNames.size()]));
        } catch (IllegalAccessException e) {
            Logger.logErrorForced(logTag, TK2[2]);
        } catch (InvocationTargetException e) {
            Logger.logErrorForced(logTag, TK2[3]);
        }
    }

    /**
     * Built from the sync manager's active ids checked against the current ConfigEvent. Ids
     * missing from the config are logged and skipped. Dates stay null when no time is known.
     * Entries are keyed by experiment name, so a later id with the same name replaces an earlier
     * one.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        Map<String, ApptimizeTestInfo> testInfoMap = new HashMap<String, ApptimizeTestInfo>();

        StateSnapshot current = syncManager.getCurrentSnapshot();

        if (current == null) {
            return Collections.unmodifiableMap(testInfoMap);
        }

        SyncItem data = current.getPayload();

        if (!(data instanceof ConfigEvent)) {
            return Collections.unmodifiableMap(testInfoMap);
        }

        ConfigEvent config = (ConfigEvent) data;

        Map assignmentTimes = assignmentPolicy.getAssignmentTimes();

        for (Long experimentId : getEnrolledIds()) {

            ExperimentInfo experiment = config.getExperiment(experimentId.longValue());

            if (experiment == null) {
                Logger.logErrorForced(logTag, TK2[6] + experimentId + TK2[7]);
                continue;
            }

            Date firstAssignmentDate = null;
            if (assignmentTimes.containsKey(experimentId)) {
                long firstAssignment = ((Long) assignmentTimes.get(experimentId)).longValue();
                firstAssignmentDate = new Date(firstAssignment);
            }

            Date lastParticipatedDate = null;
            if (experiment.getLastParticipated() != null) {
                long lastParticipated = experiment.getLastParticipated().longValue();
                lastParticipatedDate = new Date(lastParticipated);
            }

            ApptimizeTestInfo testInfo = new ApptimizeTestInfo(
                    experiment.getName(), experiment.getVariantId(),
                    experiment.getVariantName(), experimentId,
                    lastParticipatedDate, firstAssignmentDate,
                    assignmentPolicy.getParticipationState(experimentId.longValue()));

            testInfoMap.put(experiment.getName(), testInfo);
        }

        return Collections.unmodifiableMap(testInfoMap);
    }

    /**
     * One unmodifiable entry per experiment in the config, keyed by id and holding its id, name,
     * variant id and variant name.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentDetails() {
        final Map<Long, Map<String, Object>> experimentDetailsMap = new HashMap<Long, Map<String, Object>>();

        StateSnapshot current = syncManager.getCurrentSnapshot();

        if (current == null) {
            return Collections.unmodifiableMap(experimentDetailsMap);
        }

        SyncItem data = current.getPayload();
        if (!(data instanceof ConfigEvent)) {
            return Collections.unmodifiableMap(experimentDetailsMap);
        }

        ConfigEvent config = (ConfigEvent) data;

        for (ExperimentInfo experiment : config.getExperiments()) {
            Map<String, Object> map = new HashMap<String, Object>();

            map.put(TK2[33], experiment.getId());

            map.put(TK2[32], experiment.getVariantName());
            map.put(TK2[34], experiment.getVariantId());
            map.put(TK2[31], experiment.getName());
            experimentDetailsMap.put(experiment.getId(), Collections.unmodifiableMap(map));
        }

        return Collections.unmodifiableMap(experimentDetailsMap);
    }

    public String getAppKey() {
        return appKey;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        this.experimentRunListener = experimentRunListener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        processedListeners.add(processedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        processedListeners.remove(processedListener);
    }

    /**
     * Returns the sync manager's active keys, not the enrolledIds field, which only tracks
     * enrollments recorded since the last sync.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return syncManager.getActiveKeys();
    }

    public synchronized AttributeProvider getAttributeProvider() {
        return attributeProvider;
    }

    public synchronized PendingState getSnapshot() {
        return syncManager.getPendingState();
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> getUserAttributes() {
        // The raw cast lets the store's map be returned as a read-only view typed String to
        // Object.
        return Collections.unmodifiableMap((Map) attributes.getCurrentAttributes());
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> getDeviceAttributes() {
        // Unlike getUserAttributes, this map is returned through a double cast without a read-only
        // wrapper.
        return (Map<String, Object>) (Map<?, ?>) attributes.getDeviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(PropertyKey type) {
        return attributes.getAttributesOf(type);
    }

    /**
     * Delegates to the same store call as getAttributesFor.
     */
    public synchronized Map<String, Object> getAttributesOf(PropertyKey type) {
        return attributes.getAttributesOf(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getTags() {
        return Collections.unmodifiableMap(tagStore.getTags());
    }

    public synchronized List<Map<String, Object>> getCustomData() {

        // Returns a read-only view of the session data entries.
        return Collections.unmodifiableList(sessionData.getEntries());
    }
}
