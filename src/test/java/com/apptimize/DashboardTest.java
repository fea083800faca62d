package com.apptimize;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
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
    /** Dashboard stand-in: records the SDK's connections and the messages it sends. */
    static class Dashboard extends WebSocketServer {
        final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
        final BlockingQueue<WebSocket> closed = new LinkedBlockingQueue<>();
        final BlockingQueue<Map.Entry<WebSocket, JSONObject>> received = new LinkedBlockingQueue<>();
        final CountDownLatch started = new CountDownLatch(1);

        Dashboard() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened.add(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed.add(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            try {
                received.add(new AbstractMap.SimpleEntry<>(conn, new JSONObject(Compression.decompress(data))));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
        }

        // Waits for a message of conn; with a logLine, for that streamed log line.
        void awaitMessageFrom(WebSocket conn, String logLine) throws InterruptedException {
            Map.Entry<WebSocket, JSONObject> message;
            do {
                message = received.poll(10, TimeUnit.SECONDS);
                assertNotNull(message);
            } while (message.getKey() != conn
                    || (logLine != null && !logLine.equals(message.getValue().optString("message"))));
        }

        void awaitClose(WebSocket conn) throws InterruptedException {
            WebSocket gone;
            do {
                gone = closed.poll(10, TimeUnit.SECONDS);
                assertNotNull(gone);
            } while (gone != conn);
        }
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

    private Dashboard dashboard;

    @After
    public void tearDown() throws Exception {
        if (Apptimize.core != null) {
            Apptimize.setOffline(true);
        }
        forgetDebugBuild();
        if (dashboard != null) {
            dashboard.stop(1000);
        }
    }

    // DeviceUtils.isDebugBuild keeps its first answer for the JVM.
    private static void forgetDebugBuild() throws Exception {
        Field field = DeviceUtils.class.getDeclaredField("signatureValid");
        field.setAccessible(true);
        field.set(null, null);
    }

    private SettingsStore startPaired() throws Exception {
        dashboard = new Dashboard();
        dashboard.start();
        assertTrue(dashboard.started.await(10, TimeUnit.SECONDS));
        TestSdk.reset();
        forgetDebugBuild();
        Application app = TestSdk.app();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Settings.serverUrl = "ws://127.0.0.1:" + dashboard.getPort();
        Apptimize.setup(app, "test-app-key", new ApptimizeOptions());
        TestSdk.drain();
        SettingsStore store = Apptimize.core.getEventSender();
        assertNotNull(store);
        return store;
    }

    @Test
    public void pairsWithTheDashboardUntilTheAppGoesOffline() throws Exception {
        SettingsStore store = startPaired();
        Listener listener = new Listener();
        store.addListener(listener);
        WebSocket first = dashboard.opened.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        // The handshake's keys are hidden strings (blank here): only its arrival is checked.
        dashboard.awaitMessageFrom(first, null);
        Logger.logInfoForced("DashboardTest", "streamed");
        dashboard.awaitMessageFrom(first, "streamed");

        first.send(Compression.compress("{\"type\":\"preview\"}"));
        first.send("{\"type\":\"text\"}");
        assertEquals("preview", listener.messages.poll(10, TimeUnit.SECONDS).getString("type"));
        assertEquals("text", listener.messages.poll(10, TimeUnit.SECONDS).getString("type"));

        first.close();
        assertTrue(listener.sessionEnded.await(10, TimeUnit.SECONDS));
        WebSocket second = dashboard.opened.poll(10, TimeUnit.SECONDS);
        assertNotNull(second);
        dashboard.awaitMessageFrom(second, null);

        Apptimize.setOffline(true);
        dashboard.awaitClose(second);
        assertFalse(store.isConnected());
        Apptimize.setOffline(false);
        WebSocket third = dashboard.opened.poll(10, TimeUnit.SECONDS);
        assertNotNull(third);
        dashboard.awaitMessageFrom(third, null);
    }
}
