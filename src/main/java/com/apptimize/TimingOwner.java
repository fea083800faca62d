/*
 * Decides when results are uploaded, then builds and posts the upload. onDataChanged schedules one
 * delayed upload, spaced from the end of the last upload. uploadNow cancels that and hands the
 * work to the attached ExperimentManager's scheduleUpload. upload builds the JSON body, posts it
 * and records its start and end times, which set the next delay. After shutdown, neither path asks
 * for an upload.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the results: a while after data changes (at most once per sync interval), at once on request,
 * and when the app goes to the background.
 */
class TimingOwner {
    private static final String TAG = TimingOwner.class.getSimpleName();
    private static final long UPLOAD_INTERVAL_MS = 15000;
    private static final String UPLOAD_PATH = "/results";

    final String appKey;
    final String deviceId;
    private final ConfigFetcher configFetcher;
    private final TokenHolder tokenHolder;
    private final String serverUrl;
    private final long uploadInterval;
    private ExperimentManager store;
    private ScheduledFuture<?> scheduled;
    private TimingRecord lastUpload;
    private boolean shutdown;

    TimingOwner(String appKey, String deviceId, ConfigFetcher configFetcher, TokenHolder tokenHolder,
                Properties properties, ConfigProvider configProvider, String serverUrl) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.configFetcher = configFetcher;
        this.tokenHolder = tokenHolder;
        this.serverUrl = serverUrl;
        Long interval = ApptimizeCore.getSyncInterval(properties);
        // A sync interval from the properties wins; without one, uploads are spaced 15000 ms
        // apart.
        this.uploadInterval = interval != null ? interval : UPLOAD_INTERVAL_MS;
    }

    synchronized void attach(ExperimentManager store) {
        this.store = store;
    }

    /** Queues an upload now. */
    void uploadNow() {
        ExperimentManager target;
        synchronized (this) {
            if (scheduled != null) {
                scheduled.cancel(false);
                scheduled = null;
            }
            // Null after shutdown or before attach, so no upload is requested then.
            target = shutdown ? null : store;
        }
        // Called without this lock: ExperimentManager calls in here while holding its own.
        if (target != null) {
            target.scheduleUpload();
        }
    }

    /** Schedules an upload, unless one is scheduled already; changes close together go in one upload. */
    synchronized void onDataChanged() {
        // A pending upload absorbs the new change, so a burst of changes leads to one upload.
        if (shutdown || (scheduled != null && !scheduled.isDone())) {
            return;
        }
        // With no upload yet, the full interval is waited.
        long delay = uploadInterval;
        if (lastUpload != null) {
            // Waits out the rest of the interval since the last upload ended: with an end at
            // 100000 and an interval of 15000, now 105000 gives 10000 and now 120000 gives 0.
            delay = Math.max(0, lastUpload.endTime + uploadInterval - System.currentTimeMillis());
        }
        scheduled = ThreadPools.scheduler.schedule(() -> SdkState.runGuarded(TAG, this::uploadNow), delay, TimeUnit.MILLISECONDS);
    }

    /** Records the enrolled experiments in the event log and uploads, as the app may be stopped soon. */
    void onAppBackground() {
        ExperimentManager current;
        synchronized (this) {
            // With no store attached nothing happens: no event-log task here, and uploadNow finds
            // no target either.
            current = store;
        }
        if (current != null) {
            ThreadPools.threadPool.execute(() -> SdkState.runGuarded(TAG, new EventLogTask(current)));
        }
        uploadNow();
    }

    synchronized void shutdown() {
        shutdown = true;
        if (scheduled != null) {
            // Cancelling with false lets an upload that has already begun finish.
            scheduled.cancel(false);
        }
    }

    /** Posts the results; returns the answered connection, or null when the upload failed. */
    HttpURLConnection upload(List<ExperimentInfo> experiments, StateSnapshot state, ConfigSnapshot results,
                             Map<String, Object> userAttributes, Map<String, Object> deviceAttributes, long sequence,
                             List<JSONObject> events, PendingState snapshot) {
        String body;
        try {
            JSONArray experimentIds = new JSONArray();
            for (ExperimentInfo experiment : experiments) {
                // Each experiment becomes an object holding its id and variantId.
                experimentIds.put(new JSONObject().put("id", experiment.getId()).put("variantId", experiment.getVariantId()));
            }
            JSONObject json = new JSONObject();
            json.put("appKey", appKey);
            json.put("deviceId", deviceId);
            json.put("sequence", sequence);
            json.put("experiments", experimentIds);
            json.put("state", state.getData());
            json.put("results", results.toJson());
            json.put("userAttributes", JsonMapper.toJsonObject(userAttributes));
            json.put("deviceAttributes", JsonMapper.toJsonObject(deviceAttributes));
            json.put("events", new JSONArray(events));
            if (snapshot != null) {
                // The enrolled key ids are sent only when a snapshot is given.
                json.put("enrolled", new JSONArray(snapshot.getKeyIds()));
            }
            body = json.toString();
        } catch (JSONException e) {
            Logger.logWarning(TAG, "Upload not built", e);
            // A body that cannot be built returns before any network call, and lastUpload stays as
            // it was.
            return null;
        }
        long start = System.currentTimeMillis();
        HttpURLConnection connection = configFetcher.fetchConnection(tokenHolder.appendTo(serverUrl + UPLOAD_PATH), body);
        long end = System.currentTimeMillis();
        synchronized (this) {
            // Recorded whatever the connection result, so the spacing in onDataChanged counts from
            // this upload's end.
            lastUpload = new TimingRecord(this, start, end, end - start);
        }
        Logger.logDebug(TAG, "Upload took " + (end - start) + " ms");
        return connection;
    }
}
