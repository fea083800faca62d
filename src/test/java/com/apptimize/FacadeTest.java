package com.apptimize;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    @Test
    public void setupStartsEveryPartOfTheSdk() {
        TestSdk.start();
        assertTrue(Apptimize.started);
        assertNotNull(Apptimize.core);
        assertNotNull(Apptimize.viewTracker);
        assertNotNull(Apptimize.environment);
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
        Apptimize.setup(app, "test-app-key", new ApptimizeOptions());
        assertFalse(Apptimize.started);
        assertNull(Apptimize.core);
        PreferenceStore.getInstance().putString(app, "", null);
    }

    @Test
    public void unknownPropertiesAreRefused() {
        Properties properties = new Properties();
        properties.setProperty("not-a-property", "1");
        try {
            ApptimizeCore.validateProperties(properties);
            fail();
        } catch (LookupException expected) {
        }
    }

    @Test
    public void offlineModeSetBeforeStartHoldsAfterIt() {
        TestSdk.reset();
        Apptimize.setOffline(true);
        Apptimize.setup(TestSdk.app(), "test-app-key", new ApptimizeOptions());
        assertTrue(Apptimize.viewRegistry.isDisabled());
        Apptimize.setOffline(false);
        assertFalse(Apptimize.viewRegistry.isDisabled());
    }

    @Test
    public void trackedMetricsAreStoredAsEvents() throws Exception {
        TestSdk.start();
        EventSyncManager events = Apptimize.core.getExperimentManager().eventLog;
        int before = events.getPendingCount();
        Apptimize.track("purchases", 2.5);
        long deadline = System.currentTimeMillis() + 10000;
        while (events.getPendingCount() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, events.getPendingCount());
    }

    @Test
    public void theUserIdIsTheInternalAttributeTheSdkStored() {
        TestSdk.reset();
        assertNull(Apptimize.getUserId());
        TestSdk.start();
        Apptimize.core.setTypedAttribute(PropertyKey.INTERNAL, ApptimizeCore.label, "user-1");
        assertEquals("user-1", Apptimize.getUserId());
    }
}
