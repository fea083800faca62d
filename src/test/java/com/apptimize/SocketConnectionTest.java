/*
 * Tests SocketConnection's lifecycle against a fake transport, a timer source that keeps tasks
 * instead of running them, and a listener that logs what it hears. setUp builds the connection
 * with a factory lambda that captures the transport's listener. Tests can then call reportOpen,
 * reportMessage, reportClose and reportError as the socket would, and read back starts, stops,
 * written bytes and scheduled retry delays. The last two tests use real sockets: a closed port for
 * a refused connection, and a TestDashboard for a restart.
 */
package com.apptimize;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {
    /** Transport stand-in: counts what the connection asks of it. */
    static class Transport implements BinaryTransport {
        /**
         * Filled in by the connection factory; tests feed socket events through it.
         */
        TransportListener events;
        int starts;
        int stops;
        /**
         * Each outgoing message's bytes, in send order.
         */
        final List<byte[]> written = new ArrayList<>();

        @Override
        public TransportSession createSession() {
            return null;
        }

        @Override
        public void start() {
            starts++;
        }

        @Override
        public void stop() {
            stops++;
        }

        @Override
        public void writeBytes(byte[] bits) {
            written.add(bits);
        }

        @Override
        public void readBytes(byte[] bits) {
        }
    }

    /** Keeps the tasks the connection schedules instead of running them. */
    static class Timers extends ConfigProvider {
        final List<TimerTask> tasks = new ArrayList<>();
        final List<Long> delays = new ArrayList<>();
        private final TimerProvider provider = new TimerProvider() {
            @Override
            Timer newTimer() {
                // A daemon timer whose schedule is overridden: tasks run only when a test calls
                // run, and their delays can be asserted.
                return new Timer(true) {
                    @Override
                    public void schedule(TimerTask task, long delay) {
                        tasks.add(task);
                        delays.add(delay);
                    }
                };
            }
        };

        @Override
        TimerProvider getTimerProvider() {
            return provider;
        }
    }

    static class Events implements ConnectionListener {
        final List<String> log = new ArrayList<>();

        @Override
        public void onOpen() {
            log.add("open");
        }

        @Override
        public void onClose() {
            log.add("close");
        }

        @Override
        public void onMessage(JSONObject message) {
            // Logs the m field, or an empty string when the message has none, as optString does.
            log.add(message.optString("m"));
        }
    }

    private final Transport transport = new Transport();
    private final Timers timers = new Timers();
    private final Events events = new Events();
    private SocketConnection connection;

    @Before
    public void setUp() {
        TestSdk.reset();
        // The factory ignores the uri and headers, records the listener and hands back the same
        // transport on every call.
        connection = new SocketConnection("ws://localhost/", (uri, listener, headers) -> {
            transport.events = listener;
            return transport;
        }, timers);
        // With false, setting the listener does not connect, so each test decides when to start.
        // The later tests pass true and connect without calling start.
        connection.setListener(events, false);
    }

    @Test
    public void theConnectionOnlyTalksWhileOpen() throws Exception {
        // An open reported before any start is refused: the connection stops the transport once
        // and logs no open.
        transport.events.reportOpen();
        assertEquals(1, transport.stops);
        connection.start();
        // A second start while the first is pending does not start the transport again.
        connection.start();
        TestSdk.drain();
        assertEquals(1, transport.starts);

        // Before the open, incoming messages are dropped and sends write nothing.
        transport.events.reportMessage("{\"m\":\"early\"}");
        connection.send(new JSONObject("{\"m\":\"early\"}"));
        assertTrue(transport.written.isEmpty());

        transport.events.reportOpen();
        assertTrue(connection.isOpen());
        transport.events.reportMessage("{\"m\":\"text\"}");
        // Compressed binary frames are decompressed and logged. Bytes that do not decompress to
        // JSON add no log entry and do not close the connection.
        transport.events.reportMessage(Compression.compress("{\"m\":\"binary\"}"));
        transport.events.reportMessage(new byte[]{1, 2, 3});
        connection.send(new JSONObject("{\"m\":\"out\"}"));
        // Outgoing JSON is written compressed.
        assertEquals("out", new JSONObject(Compression.decompress(transport.written.get(0))).getString("m"));
        // No retry is scheduled while the connection is open.
        assertEquals(Collections.emptyList(), timers.tasks);

        // disconnect stops the transport a second time, and messages after it are not logged.
        connection.disconnect();
        assertFalse(connection.isOpen());
        assertEquals(2, transport.stops);
        transport.events.reportMessage("{\"m\":\"late\"}");
        assertEquals(List.of("open", "text", "binary"), events.log);
    }

    @Test
    public void aDroppedConnectionIsRetriedUnlessStopped() throws Exception {
        connection.start();
        TestSdk.drain();
        transport.events.reportOpen();
        // A close after an open notifies the listener and schedules one retry after 3000 ms.
        transport.events.reportClose(1000, "");
        assertEquals(List.of("open", "close"), events.log);
        assertEquals(List.of(3000L), timers.delays);
        // Running the retry task starts the transport again.
        timers.tasks.get(0).run();
        assertEquals(2, transport.starts);

        // An error schedules a retry too.
        transport.events.reportError(new IOException());
        assertEquals(2, timers.tasks.size());

        // After stop, a close schedules nothing more, and running the pending retry does not start
        // the transport.
        connection.stop();
        transport.events.reportClose(1000, "");
        timers.tasks.get(1).run();
        assertEquals(2, timers.tasks.size());
        assertEquals(2, transport.starts);
    }

    @Test
    public void aRefusedConnectionIsRetried() throws Exception {
        int port;
        // Binding to port 0 picks a free port; closing it at once leaves a port that refuses
        // connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // AppInitCallback serves as the factory here, so the attempt actually reaches the closed
        // port.
        SocketConnection refused = new SocketConnection("ws://127.0.0.1:" + port, new AppInitCallback(null), timers);
        refused.setListener(events, true);
        TestSdk.drain();
        // The refused attempt schedules the same 3000 ms retry, and the connection stays closed.
        assertEquals(List.of(3000L), timers.delays);
        assertFalse(refused.isOpen());
    }

    @Test
    public void aRestartLeavesOneSocketOpen() throws Exception {
        TestDashboard dashboard = TestDashboard.open();
        try {
            restart(dashboard);
        } finally {
            dashboard.stop(1000);
        }
    }

    private void restart(TestDashboard dashboard) throws Exception {
        // A one-element array, so the lambda can store the manager it creates.
        ConnectionManager[] manager = new ConnectionManager[1];
        SocketConnection live = new SocketConnection(dashboard.url(),
                (uri, listener, headers) -> manager[0] = new ConnectionManager(uri, listener, headers), timers);
        live.setListener(events, true);
        await(live::isOpen);
        // Keeps the first session to check that it closes after the restart.
        TransportSession old = manager[0].session;

        live.stop();
        live.start();
        await(() -> old.isClosed() && live.isOpen());
        // Running any retry tasks scheduled during the restart must not open a second socket: the
        // dashboard still sees exactly one connection.
        for (TimerTask task : new ArrayList<>(timers.tasks)) {
            task.run();
        }
        await(() -> live.isOpen() && dashboard.getConnections().size() == 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails once ten seconds pass without the condition holding.
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
