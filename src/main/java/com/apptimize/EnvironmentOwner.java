/*
 * Fetches the experiment config from the server on a repeating task and applies each config that
 * arrives. create builds the URL from the server URL, the config path and the token, sets the poll
 * interval, asks for a run now and starts the schedule. tryStart makes one conditional fetch.
 * apply writes a received config to the cache, queues it to the experiment manager and keeps its
 * Last-Modified header as the validator for the next fetch. handleFailure applies the app's
 * fallback config only while no config has been applied.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * Polls the server for the experiment config and hands each new one to the experiment manager.
 */
class EnvironmentOwner {
    static final String TAG = EnvironmentOwner.class.getSimpleName();
    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000), used when the properties give no
     * interval.
     */
    static final long DEFAULT_POLL_INTERVAL = 10 * 60 * 1000L;
    static final String CONFIG_PATH = "/config";

    private final ConfigFetcher fetcher;
    private final ExperimentManager experiments;
    private final String configUrl;
    private final JSONObject fallbackConfig;
    private final ApptimizeCache cache;
    private final Runnable completionListener;
    private final ConfigProvider configProvider;
    private final RepeatingTask task;
    private String validator;
    private boolean configApplied;

    private EnvironmentOwner(ConfigFetcher fetcher, ExperimentManager experiments, String configUrl,
                             JSONObject fallbackConfig, ApptimizeCache cache, Runnable completionListener,
                             ConfigProvider configProvider) {
        this.fetcher = fetcher;
        this.experiments = experiments;
        this.configUrl = configUrl;
        this.fallbackConfig = fallbackConfig;
        this.cache = cache;
        this.completionListener = completionListener;
        this.configProvider = configProvider;
        this.task = new RepeatingTask(ThreadPools.scheduler, new EnvironmentTask(this, configProvider), null);
    }

    static EnvironmentOwner create(ConfigFetcher fetcher, ExperimentManager experiments, Properties properties,
                                   JSONObject fallbackConfig, ApptimizeCache cache, Runnable completionListener,
                                   TokenHolder tokenHolder, ConfigProvider configProvider, boolean debugMode,
                                   String serverUrl) {
        EnvironmentOwner owner = new EnvironmentOwner(fetcher, experiments,
                tokenHolder.appendTo(serverUrl + CONFIG_PATH), fallbackConfig, cache,
                completionListener, configProvider);
        Long interval = ApptimizeCore.getPollInterval(properties);
        owner.task.setInterval(interval != null ? interval : DEFAULT_POLL_INTERVAL);
        owner.task.runNow();
        owner.task.start();
        return owner;
    }

    // One fetch of the config; true when the server answered (a new config, or none newer).
    boolean tryStart() {
        final String url = configUrl;
        // The one-element array lets the anonymous callback set a result that is read after
        // fetchConfig returns, so the result reflects the callback only if fetchConfig calls it
        // before returning.
        final boolean[] answered = new boolean[1];
        fetcher.fetchConfig(url, validator, new ResponseCallback<JSONObject>() {
            @Override
            public void onSkipped() {
                answered[0] = true;
            }

            @Override
            public void onNotModified() {
                answered[0] = true;
            }

            @Override
            public void onSuccess(JSONObject config, HttpURLConnection connection) {
                // A new config counts as answered only if apply succeeds; a JSON error in apply
                // leaves the result false, as onFailure does.
                if (config != null && apply(config, url, connection.getHeaderField("Last-Modified"))) {
                    answered[0] = true;
                }
            }

            @Override
            public void onFailure() {
            }
        });
        return answered[0];
    }

    // No config could be fetched: use the fallback config, if the app has one and none was applied yet.
    void handleFailure() {
        // Once any config has applied, whether fetched or fallback, a later failure keeps it
        // instead of reverting to the fallback.
        if (!configApplied && fallbackConfig != null) {
            // Applied with no URL and no validator, so the validator becomes null and the next
            // fetch sends none.
            apply(fallbackConfig, null, null);
        }
    }

    void complete() {
        if (completionListener != null) {
            completionListener.run();
        }
    }

    /**
     * Synchronized, so concurrent calls apply one at a time and validator and configApplied are
     * updated together.
     */
    private synchronized boolean apply(JSONObject config, String url, String newValidator) {
        try {
            cache.applyServerResponse(config);
            experiments.queueEvent(ConfigEvent.fromJson(config, configProvider), url, newValidator, false);
            // The validator and flag change only after the cache and the queue accept the config,
            // so a config that fails to parse leaves the old validator for the next fetch.
            validator = newValidator;
            configApplied = true;
            return true;
        } catch (JSONException e) {
            Logger.logWarning(TAG, e.getMessage(), e);
            return false;
        }
    }
}
