/*
 * Tests that an experiment config, built here as JSON and pushed through the experiment manager's
 * event queue, reaches what the app reads: variable values, code-block variants, test info and
 * run-listener calls. The static helpers nest values in events and events in a config. serve
 * queues the config and then drains the SDK's work, so each assertion sees the merged result.
 * Every test calls TestSdk.start first, because serve and read both go through Apptimize.core.
 * Probe records which of its methods a code block invoked.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExperimentSyncTest {
    /** A code-block test as an app writes it: baseline plus public variant methods. */
    public static class Probe extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();
        /**
         * A single shared instance, so assertSame can match the exception that runTest hands back.
         */
        static final IllegalStateException FAILURE = new IllegalStateException();

        public void baseline() {
            ran.add("baseline");
        }

        public void variantB() {
            ran.add("variantB");
        }

        public void boom() {
            throw FAILURE;
        }

        public void risky() throws IOException {
            ran.add("risky");
        }
    }

    /**
     * Builds one served element. The type must match the type the reader asks for, and for the
     * code type the value names a Probe method.
     */
    static JSONObject value(String key, String type, Object value) throws Exception {
        return new JSONObject().put("key", key).put("type", type).put("value", value);
    }

    /**
     * The key is derived from the id, so event 7 gets key e7, which the snapshot's key names are
     * checked against.
     */
    static JSONObject event(long id, JSONObject... elements) throws Exception {
        return new JSONObject().put("id", id).put("key", "e" + id).put("elements", new JSONArray(Arrays.asList(elements)));
    }

    /**
     * Derives one experiment per event from the event's id: id 7 gives name exp7, variant id 70
     * and variant name v7, the names the tests expect in test info and listener calls. With no
     * events, both arrays are empty.
     */
    static JSONObject config(int version, JSONObject... events) throws Exception {
        JSONArray experiments = new JSONArray();
        for (JSONObject event : events) {
            long id = event.getLong("id");
            experiments.put(new JSONObject().put("id", id).put("name", "exp" + id).put("variantId", id * 10)
                    .put("variantName", "v" + id));
        }
        return new JSONObject().put("version", version).put("experiments", experiments)
                .put("events", new JSONArray(Arrays.asList(events)));
    }

    /** Hands a config over as the poller does (EnvironmentOwner.apply) and waits until it is merged. */
    static void serve(JSONObject config) throws Exception {
        Apptimize.core.getExperimentManager().queueEvent(ConfigEvent.fromJson(config, Apptimize.configProvider),
                "url", null, false);
        // Draining waits for the queued merge, so the caller reads merged values and not the
        // previous ones.
        TestSdk.drain();
    }

    static <T> T read(String name, String type, T defaultValue) {
        // A fresh variable is built on each call. It returns the served value when the name and
        // type match, and defaultValue otherwise.
        return Apptimize.core.getVariableValue(new ApptimizeVar<T>(name, type, defaultValue, null));
    }

    @Test
    public void aServedConfigReachesTheApp() throws Exception {
        TestSdk.start();
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        // Records the experiment, the variant and the first-run flag for each run the core
        // reports.
        Apptimize.core.setRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                runs.add(experimentName + "/" + variantName + "/" + firstRun);
            }
        });
        serve(config(1, event(7, value("color", "string", "green"), value("banner", "code", "variantB"))));

        // Serving alone does not count as participation; reading a variable or running a code
        // block does, as the later assertion shows.
        assertFalse(Apptimize.core.getTestInfo().get("exp7").userHasParticipated());
        assertEquals("green", read("color", "string", "blue"));
        assertEquals(Collections.singleton("e7"), Apptimize.core.getExperimentManager().getSnapshot().getKeyNames());
        Probe probe = new Probe();
        // runTest returns null when the chosen variant ran without throwing.
        assertNull(Apptimize.core.runTest("banner", probe));
        assertEquals(Arrays.asList("variantB"), probe.ran);
        assertEquals(Collections.singleton(7L), Apptimize.getExperimentDetails(new ApptimizeOptions()).keySet());
        ApptimizeTestInfo info = Apptimize.core.getTestInfo().get("exp7");
        assertEquals("v7", info.getEnrolledVariantName());
        assertTrue(info.userHasParticipated());
        // The variable read gave the first run (true) and runTest the second (false). Draining
        // first lets any calls dispatched off the test thread reach the list.
        TestSdk.drain();
        assertEquals(Arrays.asList("exp7/v7/true", "exp7/v7/false"), runs);
    }

    @Test
    public void aCodeBlockFallsBackToBaselineUnlessItsVariantRuns() throws Exception {
        TestSdk.start();
        // nope is no method on Probe, boom throws an unchecked exception, and risky declares
        // IOException.
        serve(config(1, event(7, value("missing", "code", "nope"), value("throws", "code", "boom"),
                value("checked", "code", "risky"))));
        Probe probe = new Probe();
        // A missing method, a method declaring a checked exception and a key absent from the
        // config all fall back to baseline, so ran gets three baseline entries and never risky.
        assertNull(Apptimize.core.runTest("missing", probe));
        assertNull(Apptimize.core.runTest("checked", probe));
        assertNull(Apptimize.core.runTest("notInConfig", probe));
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), probe.ran);
        // The unchecked throw from the variant is returned rather than rethrown, and baseline does
        // not run after it, so ran stays at three entries.
        assertSame(Probe.FAILURE, Apptimize.core.runTest("throws", probe));
        assertEquals(3, probe.ran.size());
    }

    @Test
    public void aVariableOfAnotherTypeOrMarkedDefaultGivesTheAppDefault() throws Exception {
        TestSdk.start();
        // The default flag on a served value makes reads ignore that value.
        JSONObject marked = value("title", "string", "served").put("default", true);
        serve(config(1, event(7, value("count", "int", 5), marked)));
        // The served int 5 beats the default 1. Reading the same key as a string gets the default,
        // because the types differ.
        assertEquals(Integer.valueOf(5), read("count", "int", 1));
        assertEquals("none", read("count", "string", "none"));
        assertEquals("mine", read("title", "string", "mine"));
    }

    @Test
    public void onlyANewerConfigReplacesTheValues() throws Exception {
        TestSdk.start();
        // Version 2 arrives first, so the later version 1 config is ignored and red stays.
        serve(config(2, event(7, value("color", "string", "red"))));
        serve(config(1, event(7, value("color", "string", "green"))));
        assertEquals("red", read("color", "string", "blue"));
        // Version 3 carries no events and still replaces everything: color falls back to its
        // default and exp7 leaves the test info.
        serve(config(3));
        assertEquals("blue", read("color", "string", "blue"));
        assertFalse(Apptimize.core.getTestInfo().containsKey("exp7"));
    }

    @Test
    public void recordsSetValuesOutsideExperimentsAndExperimentsWin() throws Exception {
        TestSdk.start();
        JSONObject config = config(1, event(7, value("color", "string", "green")));
        // Record elements carry values outside any experiment. color appears both here and in
        // experiment 7.
        JSONArray elements = new JSONArray().put(value("greeting", "string", "hi")).put(value("color", "string", "grey"));
        config.put("records", new JSONArray().put(new JSONObject().put("path", "home").put("elements", elements)));
        serve(config);
        // greeting comes only from the record. For color, the experiment's green beats the
        // record's grey.
        assertEquals("hi", read("greeting", "string", "hello"));
        assertEquals("green", read("color", "string", "blue"));
    }
}
