package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {

    @Test
    public void aStartThatFailsAfterTheEventLogStartedFreesTheWorker() throws Exception {
        TestSdk.reset();
        // The one property value is also a poll interval that is no number, refused after the event log started.
        Apptimize.setup(TestSdk.appWithProperty("not-a-number"), "test-app-key", new ApptimizeOptions());
        assertTrue(Apptimize.started);
        assertNull(Apptimize.environment);

        assertEquals("ran", ThreadPools.executor.submit(() -> "ran").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aDeviceTheServerBlocksIsReportedDisabledAtTheNextStart() throws Exception {
        TestSdk.reset();
        Application app = TestSdk.app();
        ApptimizeCache cache = new ApptimizeCache(app, Apptimize.configProvider, false, true);
        // The response's and the stored lists' keys are hidden (blank) in this tree.
        cache.applyServerResponse(new JSONObject().put("", new JSONArray().put(DeviceIds.getDeviceId())));

        // Blank keys make the blocked list also the list that switches the device off, so the next start stops
        // at that check before AppInitTask flushes: the next start's cache flushes here instead.
        final List<ErrorCode> reported = new ArrayList<>();
        ConfigProvider provider = new ConfigProvider() {
            @Override
            ErrorReporter getErrorReporter() {
                return new ErrorReporter() {
                    @Override
                    void report(ErrorCode code, Map<String, ?> params) {
                        reported.add(code);
                    }
                };
            }
        };
        new ApptimizeCache(app, provider, false, true).flushPending(provider);
        assertEquals(List.of(ErrorCode.DEVICE_DISABLED), reported);
    }
}
