package com.apptimize;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetcherTest {
    /** Records the outcome of each request. */
    static class Outcomes<T> implements ResponseCallback<T> {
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
        try (ServerSocket closed = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/config";
        }
        Outcomes<JSONObject> outcomes = new Outcomes<>();
        Outcomes<java.util.Set<String>> keys = new Outcomes<>();

        Apptimize.setOffline(true);
        fetcher.fetchConfig(url, null, outcomes);
        fetcher.fetchVariants(url, "{}", outcomes);
        fetcher.fetchKeys(url, keys);
        assertNull(fetcher.fetchConnection(url, "{}"));
        assertEquals(List.of("skipped", "skipped"), outcomes.log);
        assertEquals(List.of("skipped"), keys.log);

        Apptimize.setOffline(false);
        fetcher.fetchConfig(url, "validator", outcomes);
        fetcher.fetchKeys("not a url", keys);
        assertNull(fetcher.fetchConnection(url, "{}"));
        assertEquals(List.of("skipped", "skipped", "failure"), outcomes.log);
        assertEquals(List.of("skipped", "failure"), keys.log);
    }
}
