package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /** The SDK's store as a new session opens it, once the pending writes are done. */
    private static Storage reopen() {
        TestSdk.drain();
        return StorageFactory.create(TestSdk.app(), StorageKeys.APPTIMIZE, ThreadPools.threadPool);
    }

    @Test
    public void attributesAndRecordsSurviveRestart() throws Exception {
        TestSdk.start();
        Apptimize.core.setAttribute("plan", "gold");
        Apptimize.core.trackEventWithType("bought", EventSource.CUSTOM, new HashMap<String, Object>());
        TestSdk.drain();
        // Each record carries the attributes of its time.
        JSONObject record = Apptimize.core.getExperimentManager().eventLog.loadPending().get(0);
        assertEquals("gold", record.getJSONObject("headers").getString("user.plan"));

        TestSdk.start();
        assertEquals(Collections.singletonMap("plan", "gold"), Apptimize.core.getAttributesOf(PropertyKey.USER));
        List<Map<String, Object>> records = Apptimize.core.getExperimentManager().getCustomData();
        assertEquals(1, records.size());
        assertEquals("bought", records.get(0).get("name"));

        Apptimize.core.removeAttributes(PropertyKey.USER);
        TestSdk.start();
        assertTrue(Apptimize.core.getAttributesOf(PropertyKey.USER).isEmpty());
    }

    @Test
    public void metricsSequenceTellsWhatWasUploaded() {
        TestSdk.reset();
        MetricsStore metrics = new MetricsStore(reopen(), Apptimize.configProvider);
        long start = metrics.snapshot().getVersion();
        metrics.addValue("score", 1.0);
        ConfigSnapshot uploading = metrics.snapshot();
        assertEquals(start + 1, uploading.getVersion());
        metrics.setValue("level", 3.0);
        metrics.markUploaded(uploading);
        assertEquals(start + 1, metrics.getSyncedSequence());
        // A change during the upload stays newer than what was uploaded.
        assertTrue(metrics.snapshot().getVersion() > metrics.getSyncedSequence());
        metrics.markUploaded(new ConfigSnapshot(new HashMap<Long, Snapshot>(), Collections.<Snapshot>emptyList(), start));
        assertEquals(start + 1, metrics.getSyncedSequence());

        metrics.shutdown();
        metrics.addValue("score", 1.0);
        metrics = new MetricsStore(reopen(), Apptimize.configProvider);
        assertEquals(start + 2, metrics.snapshot().getVersion());
        assertEquals(start + 1, metrics.getSyncedSequence());
    }

    @Test
    public void assignmentsAndFlagsSurviveReload() {
        TestSdk.reset();
        AssignmentTracker assignments = new AssignmentTracker(reopen(), Apptimize.configProvider);
        assertFalse(assignments.getParticipationState(7L));
        assertTrue(assignments.markAssigned(7L));
        assertFalse(assignments.markAssigned(7L));
        FeatureFlagStore flags = new FeatureFlagStore(reopen(), Apptimize.configProvider);
        flags.evaluate(new HashSet<>(Arrays.asList(1L, 2L)), null);
        flags.evaluate(Collections.singleton(2L), null);

        assignments = new AssignmentTracker(reopen(), Apptimize.configProvider);
        assertTrue(assignments.getParticipationState(7L));
        assertTrue(assignments.getAssignmentTimes().containsKey(7L));
        assertFalse(assignments.markAssigned(7L));
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("1", false);
        expected.put("2", true);
        assertEquals(expected, new FeatureFlagStore(reopen(), Apptimize.configProvider).getAssignments());
    }
}
