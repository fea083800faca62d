/*
 * Tests the event log that ExperimentManager keeps. Records stored in a database survive a restart
 * of the SDK, sequences continue from the stored ones, and an upload answer removes the answered
 * records and adds a response record. It also covers the 1000-record limit, where one count record
 * stands in for dropped events, and a record written when the clock is behind the stored
 * timestamps. Further cases are a failed upload that leaves records pending and batched records
 * that are written only on the scheduler's period. seed fills storage before start, and answer
 * stands in for a server reply.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    private static EventSyncManager eventLog() {
        return Apptimize.core.getExperimentManager().eventLog;
    }

    private static void track(String name) {
        Apptimize.core.trackEventWithType(name, EventSource.CUSTOM, new HashMap<String, Object>());
        // The drain makes the record stored before the next step reads the log.
        TestSdk.drain();
    }

    /** Stores records as an earlier session would have left them. */
    private static void seed(Application app, int count, long timestamp) {
        // Sequences run from 1 to count and every record shares one timestamp; the sink and
        // database are closed before the SDK opens the same storage.
        Storage storage = StorageFactory.create(app, StorageKeys.APPTIMIZE, ThreadPools.threadPool);
        List<RequestEntry> entries = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            entries.add(EventRequest.create().withName("old").setSequence(i).setTimestamp(timestamp).build());
        }
        EventSink sink = storage.getDatabase().getSink();
        sink.addAll(entries);
        sink.markSuccessful();
        sink.close();
        storage.getDatabase().close();
    }

    /** An answered upload without headers (no server time). */
    private static HttpURLConnection answer() throws Exception {
        // The connection is never opened, so its header lookups find nothing, and the log records
        // serverTime as -1.
        return new HttpURLConnection(new URL("http://localhost/")) {
            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    @Test
    public void trackedEventsAreStoredAndSurviveRestart() throws Exception {
        TestSdk.start();
        Apptimize.track("metric", 2.5);
        Map<String, Object> params = new HashMap<>();
        params.put("screen", "home");
        Apptimize.core.trackEventWithType("event", EventSource.CUSTOM, params);
        TestSdk.drain();
        // Each of the two calls appends one record.
        assertEquals(2, eventLog().getPendingCount());

        // A second start reloads the log from storage, keeping both records.
        TestSdk.start();
        assertEquals(2, eventLog().getPendingCount());
        track("later");
        List<JSONObject> records = eventLog().loadPending();
        assertEquals(3, records.size());
        assertEquals("metric", records.get(0).getString("name"));
        assertEquals("home", records.get(1).getJSONObject("params").getString("screen"));
        assertEquals("later", records.get(2).getString("name"));
        for (int i = 0; i < 3; i++) {
            assertEquals(1, records.get(i).getInt("type"));
            // Sequences go on from the stored ones; timestamps always increase.
            assertEquals(i + 1, records.get(i).getLong("sequence"));
            if (i > 0) {
                assertTrue(records.get(i).getLong("timestamp") > records.get(i - 1).getLong("timestamp"));
            }
        }
    }

    @Test
    public void uploadResponseRemovesUploadedRecords() throws Exception {
        TestSdk.start();
        track("a");
        track("b");
        track("c");
        // Answers the first two of the three records, sequences 1 and 2.
        List<JSONObject> uploaded = eventLog().loadPending().subList(0, 2);
        eventLog().handleUploadResponse(uploaded, answer());

        List<JSONObject> left = eventLog().loadPending();
        // What is left is "c" (sequence 3) and the response record, which takes the next sequence,
        // 4.
        assertEquals(2, left.size());
        assertEquals(2, eventLog().getPendingCount());
        assertEquals("c", left.get(0).getString("name"));
        // The response is recorded with the range of sequences it answered.
        JSONObject response = left.get(1);
        assertEquals(9, response.getInt("type"));
        assertEquals(4, response.getLong("sequence"));
        assertEquals(1, response.getJSONObject("params").getLong("firstSequence"));
        assertEquals(2, response.getJSONObject("params").getLong("lastSequence"));
        assertEquals(-1, response.getJSONObject("params").getLong("serverTime"));
    }

    @Test
    public void fullBufferKeepsOneCountRecordUntilUploaded() throws Exception {
        TestSdk.reset();
        // A full log: 1000 stored records with sequences 1 to 1000.
        seed(TestSdk.app(), 1000, System.currentTimeMillis());
        TestSdk.start();
        assertEquals(1000, eventLog().getPendingCount());
        // Neither event is stored while 1000 records are pending; a single count record is kept
        // instead, and its sequence, 1002, is the one after both drops (1000 + 2).
        track("counted");
        track("dropped");
        List<JSONObject> records = eventLog().loadPending();
        assertEquals(1001, records.size());
        JSONObject count = records.get(1000);
        assertEquals(12, count.getInt("type"));
        assertEquals(1000, count.getInt("count"));
        assertEquals(1002, count.getLong("sequence"));

        // Still full after the answer: a count record again, in place of the response record.
        eventLog().handleUploadResponse(records.subList(0, 1), answer());
        records = eventLog().loadPending();
        assertEquals(1001, records.size());
        assertEquals(12, records.get(1000).getInt("type"));

        // Answering every record, the count record included, empties the log, leaving only the
        // response record and the next event.
        eventLog().handleUploadResponse(records, answer());
        track("accepted");
        records = eventLog().loadPending();
        assertEquals(2, records.size());
        assertEquals(9, records.get(0).getInt("type"));
        assertEquals("accepted", records.get(1).getString("name"));
    }

    @Test
    public void clockGoingBackIsRecorded() throws Exception {
        TestSdk.reset();
        // One hour ahead of now, so every stored timestamp lies ahead of the new session's clock.
        long future = System.currentTimeMillis() + 3600000L;
        seed(TestSdk.app(), 5, future);
        TestSdk.start();
        // Before "after" is stored, a type 8 record with sequence 6 follows the five seeded ones;
        // its duration is about minus one hour, below -3,500,000 ms.
        track("after");
        List<JSONObject> records = eventLog().loadPending();
        assertEquals(7, records.size());
        JSONObject jump = records.get(5);
        JSONObject event = records.get(6);
        assertEquals(8, jump.getInt("type"));
        assertEquals(6, jump.getLong("sequence"));
        assertTrue(jump.getLong("duration") < -3500000L);
        assertEquals(7, event.getLong("sequence"));
        assertTrue(event.getLong("timestamp") > jump.getLong("timestamp"));
        // The event's timestamp is later than the jump record's but earlier than the seeded future
        // time, so it follows the real clock again.
        assertTrue(event.getLong("timestamp") < future);
    }

    @Test
    public void failedUploadKeepsEventsPending() throws Exception {
        TestSdk.start();
        track("a");
        track("b");
        TimingOwner uploader = Apptimize.core.getExperimentManager().uploader;
        // Going to the background records the enrolled experiments and uploads. No config was synced here
        // (a merge stops at the null jsBridge, whose reflective names are hidden strings, blank here), so
        // uploadEvents stops before sending.
        uploader.onAppBackground();
        TestSdk.drain();
        List<JSONObject> events = eventLog().loadPending();
        assertEquals(3, events.size());
        // A type 6 record follows the two events.
        assertEquals(6, events.get(2).getInt("type"));

        // The upload fails: the server URL and the request method are hidden strings, blank here.
        HttpURLConnection answer = uploader.upload(
                Collections.singletonList(new ExperimentInfo(7L, "test", 8L, "variant", null)),
                new StateSnapshot("user", "sync", null, 1L, null, Collections.<Long>emptySet()),
                new ConfigSnapshot(), new HashMap<String, Object>(), new HashMap<String, Object>(), 0L, events, null);
        // The upload returned no connection, and all three records are still pending, so a failed
        // upload removes nothing.
        assertNull(answer);
        assertEquals(3, eventLog().getPendingCount());
    }

    @Test
    public void batchedRecordsAreWrittenWithoutUpload() throws Exception {
        TestSdk.start();
        // The attributes go to a batch held in memory, not straight into the stored log.
        Apptimize.core.getExperimentManager().trackAttributes("profile", new HashMap<String, Object>());
        TestSdk.drain();
        // The batch is written every 2 s on the scheduler's thread: let two periods pass there.
        ThreadPools.scheduler.schedule(() -> { }, 4100, TimeUnit.MILLISECONDS).get();
        // A batch still in memory at a stop is lost; only what was written is there after a restart.
        TestSdk.start();
        List<JSONObject> records = eventLog().loadPending();
        // Only the batched record is there, since nothing else was tracked.
        assertEquals(1, records.size());
        assertEquals("profile", records.get(0).getString("name"));
    }
}
