/*
 * Tests ConfigFetcher's request paths: offline requests are skipped, and online requests fail when
 * they go to a port where nothing listens or to a malformed URL, with each outcome reported to the
 * given callback. The second test swaps in a recording subclass by reflection on both the
 * environment and the uploader. It then checks the URLs that a start and an upload build from the
 * server address and token that setup resolved from the app's property.
 */
package com.apptimize;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {
    /** Records the outcome of each request. */
    static class Outcomes<T> implements ResponseCallback<T> {
        /**
         * One entry per callback call, in call order; the tests compare whole lists, so a doubled
         * or missing call makes them fail.
         */
        final List<String> log = new ArrayList<>();

        @Override
        public void onSkipped() {
            log.add("skipped");
        }

        @Override
        public void onNotModified() {
            log.add("not modified");
        }

        @Override
        public void onSuccess(T result, HttpURLConnection connection) {
            log.add("success");
        }

        @Override
        public void onFailure() {
            log.add("failure");
        }
    }

    @Test
    public void requestsAreSkippedOfflineAndFailWhenNoServerAnswers() throws Exception {
        TestSdk.start();
        ConfigFetcher fetcher = new ConfigFetcher(new HttpClient(), new Random(), new DeviceInfo("device", "1"),
                "test-app-key", Apptimize.configProvider, Apptimize.viewRegistry);
        String url;
        // Binds a free port and closes it at once, so the URL points at a local port with nothing
        // listening, and a connection to it fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/config";
        }
        Outcomes<JSONObject> outcomes = new Outcomes<>();
        Outcomes<java.util.Set<String>> keys = new Outcomes<>();

        // While offline, every fetch reports skipped, and fetchConnection returns null without
        // touching a callback.
        Apptimize.setOffline(true);
        fetcher.fetchConfig(url, null, outcomes);
        fetcher.fetchVariants(url, "{}", outcomes);
        fetcher.fetchKeys(url, keys);
        assertNull(fetcher.fetchConnection(url, "{}"));
        // Two skips, one each from fetchConfig and fetchVariants; fetchKeys reports to its own
        // recorder.
        assertEquals(List.of("skipped", "skipped"), outcomes.log);
        assertEquals(List.of("skipped"), keys.log);

        Apptimize.setOffline(false);
        // Back online, the config fetch to the closed port fails, and the keys fetch with an
        // unparsable URL fails too.
        fetcher.fetchConfig(url, "validator", outcomes);
        fetcher.fetchKeys("not a url", keys);
        assertNull(fetcher.fetchConnection(url, "{}"));
        assertEquals(List.of("skipped", "skipped", "failure"), outcomes.log);
        assertEquals(List.of("skipped", "failure"), keys.log);
    }

    /** Records the URL of each config fetch and upload it is handed, and sends them on. */
    static class Recording extends ConfigFetcher {
        /**
         * Both overrides are synchronized, so paths are added under one lock and kept in call
         * order.
         */
        final List<String> urls = new ArrayList<>();

        Recording() {
            super(new HttpClient(), new Random(), new DeviceInfo("device", "1"), "test-app-key",
                    Apptimize.configProvider, Apptimize.viewRegistry);
        }

        @Override
        public synchronized void fetchConfig(String path, String data, ResponseCallback<JSONObject> callback) {
            urls.add(path);
            super.fetchConfig(path, data, callback);
        }

        @Override
        public synchronized HttpURLConnection fetchConnection(String path, String data) {
            urls.add(path);
            return super.fetchConnection(path, data);
        }
    }

    private static void replace(Object owner, String field, ConfigFetcher fetcher) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there; setAccessible lets the test write it even when it is private.
        Field held = owner.getClass().getDeclaredField(field);
        held.setAccessible(true);
        held.set(owner, fetcher);
    }

    @Test
    public void requestsCarryTheAppTokenToTheServerTheStartResolved() throws Exception {
        TestSdk.reset();
        // The one property value is the server URL (over Settings.serverUrl), the app token and the intervals.
        // The upload is called directly, as a config merge cannot complete in this tree.
        Application app = TestSdk.appWithProperty("5000");
        Settings.serverUrl = "http://127.0.0.1:1";
        Apptimize.setup(app, "test-app-key", new ApptimizeOptions());
        TestSdk.drain();
        Recording fetcher = new Recording();
        TimingOwner uploader = Apptimize.core.getExperimentManager().uploader;
        replace(Apptimize.environment, "fetcher", fetcher);
        // The environment's start and the uploader's upload now both send through this fetcher, so
        // both requests land in its list.
        replace(uploader, "configFetcher", fetcher);
        Apptimize.environment.tryStart();
        uploader.upload(Collections.singletonList(new ExperimentInfo(7L, "test", 8L, "variant", null)),
                new StateSnapshot("user", "sync", null, 1L, null, Collections.<Long>emptySet()),
                new ConfigSnapshot(), new HashMap<String, Object>(), new HashMap<String, Object>(), 0L,
                new ArrayList<JSONObject>(), null);
        // The property value "5000" serves as both base and token: "5000" + "/config?token=" +
        // "5000" gives the first URL, and the upload goes to the results path in the same way.
        assertEquals(List.of("5000/config?token=5000", "5000/results?token=5000"), fetcher.urls);
    }
}
