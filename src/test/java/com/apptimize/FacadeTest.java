/*
 * Tests the static Apptimize entry points against the SDK state they drive. Setup must start the
 * core, view tracker, environment and view registry. Calls made before setup must be held and then
 * applied after it. Most tests begin from TestSdk.reset or TestSdk.start, and several reuse
 * ExperimentSyncTest's config builders and serve to push a config through. Offline mode, user
 * attributes and listeners are set before setup, checked after it, then removed to show that the
 * removal holds.
 */
package com.apptimize;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.apptimize.ExperimentSyncTest.config;
import static com.apptimize.ExperimentSyncTest.event;
import static com.apptimize.ExperimentSyncTest.value;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    @Test
    public void setupStartsEveryPartOfTheSdk() {
        TestSdk.start();
        assertTrue(Apptimize.started);
        assertNotNull(Apptimize.core);
        assertNotNull(Apptimize.viewTracker);
        assertNotNull(Apptimize.environment);
        // After a normal start the registry is enabled, unlike the offline case below.
        assertFalse(Apptimize.viewRegistry.isDisabled());
    }

    @Test
    public void aDeviceSwitchedOffByTheServerDoesNotStart() throws Exception {
        TestSdk.reset();
        Application app = TestSdk.app();
        PreferenceStore.getInstance().getString(app, "", null);
        // The device lists are kept under hidden keys, blank in this tree.
        PreferenceStore.getInstance().putString(app, "",
                new JSONArray(Collections.singletonList(DeviceIds.getDeviceId())).toString());
        // With this device's id in the stored list, setup returns without starting and leaves core
        // null.
        Apptimize.setup(app, "test-app-key", new ApptimizeOptions());
        assertFalse(Apptimize.started);
        assertNull(Apptimize.core);
        // Writes null back so the stored list does not stop setup in later tests.
        PreferenceStore.getInstance().putString(app, "", null);
    }

    @Test
    public void unknownPropertiesAreRefused() {
        Properties properties = new Properties();
        properties.setProperty("not-a-property", "1");
        try {
            // validateProperties throws LookupException for a property name it does not know; fail
            // is reached only if it returns.
            ApptimizeCore.validateProperties(properties);
            fail();
        } catch (LookupException expected) {
        }
    }

    @Test
    public void offlineModeSetBeforeStartHoldsAfterIt() {
        TestSdk.reset();
        // Offline is set while the SDK is reset, so setup has to pick it up. The registry stays
        // disabled while offline and is enabled again once offline is turned off.
        Apptimize.setOffline(true);
        Apptimize.setup(TestSdk.app(), "test-app-key", new ApptimizeOptions());
        assertTrue(Apptimize.viewRegistry.isDisabled());
        Apptimize.setOffline(false);
        assertFalse(Apptimize.viewRegistry.isDisabled());
    }

    @Test
    public void trackedMetricsCountsAndValuesAreStoredAsEvents() throws Exception {
        TestSdk.start();
        EventSyncManager events = Apptimize.core.getExperimentManager().eventLog;
        // Counts are compared against before, because the start may already have queued events.
        int before = events.getPendingCount();
        // An event of no name is refused.
        Apptimize.trackCount(null);
        // A null name is refused here too, so only the three named calls add to the count.
        Apptimize.recordValue(null, 1);
        Apptimize.track("purchases", 2.5);
        Apptimize.trackCount("opened");
        Apptimize.recordValue("score", 7);
        // The tracking calls land asynchronously. This polls for up to ten seconds until three new
        // events are pending, then drains and checks for exactly three, so no extra event slipped
        // in.
        long deadline = System.currentTimeMillis() + 10000;
        while (events.getPendingCount() < before + 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        TestSdk.drain();
        assertEquals(before + 3, events.getPendingCount());
    }

    @Test
    public void theUserIdIsTheInternalAttributeTheSdkStored() {
        TestSdk.reset();
        // Before any start the attribute is not stored, so the id is null.
        assertNull(Apptimize.getUserId());
        TestSdk.start();
        // The start stores the app key under a hidden internal name, blank in this tree like the name read back.
        assertEquals("test-app-key", Apptimize.getUserId());
    }

    @Test
    public void aCodeBlockRunsBaselineBeforeStartAndItsVariantAfter() throws Exception {
        TestSdk.reset();
        ExperimentSyncTest.Probe probe = new ExperimentSyncTest.Probe();
        // Before start no config is known, so runTest runs baseline.
        Apptimize.runTest("banner", probe);
        TestSdk.start();
        ExperimentSyncTest.serve(config(1, event(7, value("banner", "code", "variantB"))));
        // Once the config is served, banner picks variantB, so ran holds baseline and then
        // variantB.
        Apptimize.runTest("banner", probe);
        assertEquals(Arrays.asList("baseline", "variantB"), probe.ran);
    }

    @Test
    public void aVariableReadsItsDefaultBeforeStartAndTheServedValueAfter() throws Exception {
        TestSdk.reset();
        // Before start the variable yields its default.
        assertEquals("blue", ApptimizeVar.createString("color", "blue").value());
        TestSdk.start();
        ExperimentSyncTest.serve(config(1, event(7, value("color", "string", "green"))));
        assertEquals("green", ApptimizeVar.createString("color", "blue").value());
        // A read through the facade's variable counts as participating in exp7.
        assertTrue(Apptimize.getTestInfo().get("exp7").userHasParticipated());
    }

    @Test
    public void userAttributesSetBeforeStartAreThereAfterItAndCanBeRemoved() {
        TestSdk.reset();
        Apptimize.setUserAttribute("dropped", 1);
        // Removing all attributes before setup drops dropped. Setting gone to null leaves no
        // entry, so only plan remains, both before setup and after it.
        Apptimize.removeAllUserAttributes();
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.setUserAttribute("gone", null);
        assertEquals(Collections.singletonMap("plan", "gold"), Apptimize.getUserAttributes());
        Apptimize.setup(TestSdk.app(), "test-app-key", new ApptimizeOptions());
        assertEquals(Collections.singletonMap("plan", "gold"), Apptimize.getUserAttributes());
        Apptimize.setUserAttribute("age", 30);
        // After setup, a null value removes plan in the same way.
        Apptimize.setUserAttribute("plan", null);
        assertEquals(Collections.singletonMap("age", 30), Apptimize.getUserAttributes());
        Apptimize.removeAllUserAttributes();
        assertTrue(Apptimize.getUserAttributes().isEmpty());
    }

    @Test
    public void listenersSetBeforeStartHearRunsAndProcessedConfigsUntilRemoved() throws Exception {
        TestSdk.reset();
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        Apptimize.OnExperimentsProcessedListener processed = () -> heard.add("processed");
        Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) -> heard.add(experiment + "/" + variant));
        Apptimize.addOnExperimentsProcessedListener(processed);
        Apptimize.setup(TestSdk.app(), "test-app-key", new ApptimizeOptions());
        ExperimentSyncTest.serve(config(1, event(7, value("color", "string", "green"))));
        ApptimizeVar.createString("color", "blue").value();
        // The read sets off the run listener for exp7/v7. Draining lets the calls from both
        // listeners reach heard.
        TestSdk.drain();
        // heard is passed as the message, so a failure shows what did arrive.
        assertTrue(heard.toString(), heard.contains("processed") && heard.contains("exp7/v7"));
        Apptimize.removeOnExperimentsProcessedListener(processed);
        Apptimize.setOnExperimentRunListener(null);
        heard.clear();
        // With both listeners removed, a newer config and a read add nothing to heard.
        ExperimentSyncTest.serve(config(2, event(7, value("color", "string", "red"))));
        ApptimizeVar.createString("color", "blue").value();
        TestSdk.drain();
        assertEquals(Collections.emptyList(), heard);
        TestSdk.reset();
        // Removes the listeners again after the reset so none stays registered for later tests.
        Apptimize.setOnExperimentRunListener(null);
        Apptimize.removeOnExperimentsProcessedListener(processed);
    }

    @Test
    public void experimentDetailsLeaveTheOptionsOfTheStartInForce() {
        // Visual changes and third-party event import are both off, so no hook is active. Asking
        // for details with default options must not turn any on.
        TestSdk.start(new ApptimizeOptions().setVisualChangesEnabled(false).setThirdPartyEventImportingEnabled(false));
        Apptimize.getExperimentDetails(new ApptimizeOptions());
        assertFalse(HookManager.isAnyActive());
    }
}
