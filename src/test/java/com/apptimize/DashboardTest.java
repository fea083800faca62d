package com.apptimize;

import android.app.Activity;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    // Waits for a message of conn; with a logLine, for that streamed log line.
    private static void awaitMessageFrom(TestDashboard dashboard, WebSocket conn, String logLine) throws Exception {
        Map.Entry<WebSocket, String> message;
        do {
            message = dashboard.received.poll(10, TimeUnit.SECONDS);
            assertNotNull(message);
        } while (message.getKey() != conn
                || (logLine != null && !logLine.equals(new JSONObject(message.getValue()).optString("message"))));
    }

    private static void awaitClose(TestDashboard dashboard, WebSocket conn) throws InterruptedException {
        WebSocket gone;
        do {
            gone = dashboard.closed.poll(10, TimeUnit.SECONDS);
            assertNotNull(gone);
        } while (gone != conn);
    }

    /** An app listener on the dashboard link. */
    static class Listener implements SettingsListener {
        final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        final CountDownLatch sessionEnded = new CountDownLatch(1);

        @Override
        public void onMessage(JSONObject message) {
            messages.add(message);
        }

        @Override
        public void onExperimentsChanged() {
            sessionEnded.countDown();
        }
    }

    private TestDashboard dashboard;

    @After
    public void tearDown() throws Exception {
        if (Apptimize.core != null) {
            Apptimize.setOffline(true);
        }
        if (dashboard != null) {
            dashboard.stop(1000);
        }
        TestSdk.reset();
    }

    // Starts the SDK paired with a new dashboard, with a listener on the link.
    private Listener startPaired() throws InterruptedException {
        dashboard = TestDashboard.open();
        TestSdk.startPaired(dashboard);
        Listener listener = new Listener();
        Apptimize.core.getSettingsStore().addListener(listener);
        return listener;
    }

    @Test
    public void pairsWithTheDashboardUntilTheAppGoesOffline() throws Exception {
        Listener listener = startPaired();
        SettingsStore store = Apptimize.core.getSettingsStore();
        WebSocket first = dashboard.opened.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        // The handshake's keys are hidden strings (blank here): only its arrival is checked.
        awaitMessageFrom(dashboard, first, null);
        Logger.logInfoForced("DashboardTest", "streamed");
        awaitMessageFrom(dashboard, first, "streamed");

        first.send(Compression.compress("{\"type\":\"preview\"}"));
        first.send("{\"type\":\"text\"}");
        assertEquals("preview", listener.messages.poll(10, TimeUnit.SECONDS).getString("type"));
        assertEquals("text", listener.messages.poll(10, TimeUnit.SECONDS).getString("type"));

        first.close();
        assertTrue(listener.sessionEnded.await(10, TimeUnit.SECONDS));
        WebSocket second = dashboard.opened.poll(10, TimeUnit.SECONDS);
        assertNotNull(second);
        awaitMessageFrom(dashboard, second, null);

        Apptimize.setOffline(true);
        awaitClose(dashboard, second);
        assertFalse(store.isConnected());
        Apptimize.setOffline(false);
        WebSocket third = dashboard.opened.poll(10, TimeUnit.SECONDS);
        assertNotNull(third);
        awaitMessageFrom(dashboard, third, null);
    }

    @Test
    public void theDashboardCanSwitchScreenshotsOff() throws Exception {
        Listener listener = startPaired();
        // The settings' keys are hidden strings (blank here): "screenshots off" then reads {"":{"":false}}.
        dashboard.opened.poll(10, TimeUnit.SECONDS).send("{\"\":{\"\":false}}");
        assertNotNull(listener.messages.poll(10, TimeUnit.SECONDS));
        Robolectric.buildActivity(Activity.class).setup();
        TestSdk.drain();
        // The view hierarchy (its keys blank too: "{}") is sent, and no screenshot.
        String sent;
        do {
            sent = dashboard.received.poll(10, TimeUnit.SECONDS).getValue();
        } while (!"{}".equals(sent));
        assertEquals(0, Apptimize.viewTracker.recorder.captureCount);
    }

    @Test
    public void aConnectThatHangsIsDroppedAndRetried() throws Exception {
        Listener closed = startPaired();
        CountDownLatch held = new CountDownLatch(1);
        dashboard.stall = held;
        dashboard.opened.poll(10, TimeUnit.SECONDS).close();
        assertTrue(closed.sessionEnded.await(10, TimeUnit.SECONDS));

        // The reconnect 3 s later hangs in its handshake, until the watchdog drops it 10 s after it began.
        Listener dropped = new Listener();
        Apptimize.core.getSettingsStore().addListener(dropped);
        assertTrue(dropped.sessionEnded.await(30, TimeUnit.SECONDS));
        dashboard.received.clear();
        held.countDown();
        assertNotNull("pairing resumes", dashboard.received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void theDashboardPinsExperiments() throws Exception {
        Listener listener = startPaired();
        WebSocket conn = dashboard.opened.poll(10, TimeUnit.SECONDS);
        conn.send("{\"type\":\"pin\",\"body\":7}");
        conn.send("{\"type\":\"pin\",\"body\":8}");
        conn.send("{\"type\":\"unpin\",\"body\":8}");
        conn.send("{\"type\":\"other\"}");
        // Only the last reaches the settings listeners: the pins go to the pins alone.
        assertEquals("other", listener.messages.poll(10, TimeUnit.SECONDS).getString("type"));
        // Pinned before any config: once there is one, a pin's refresh stops at StateSyncManager's event
        // dispatcher, whose method names are hidden strings (blank here, so it is null).
        ExperimentSyncTest.serve(ExperimentSyncTest.config(1, ExperimentSyncTest.event(7)));
        assertEquals(Collections.singleton(7L), Apptimize.core.getExperimentManager().getCurrentState().getIds());
    }
}
