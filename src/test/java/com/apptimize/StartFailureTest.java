package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {

    @Test
    public void aStartThatFailsAfterTheEventLogStartedFreesTheWorker() throws Exception {
        TestSdk.reset();
        Application app = TestSdk.app();
        // The manifest's property names are hidden (blank) in this tree, so one blank-named value is every
        // property: a server URL, and a poll interval that is no number, refused after the event log started.
        Bundle metaData = new Bundle();
        metaData.putString("", "not-a-number");
        app.getApplicationInfo().metaData = metaData;
        Apptimize.setup(app, "test-app-key", new ApptimizeOptions());
        assertTrue(Apptimize.started);
        assertNull(Apptimize.environment);

        assertEquals("ran", ThreadPools.executor.submit(() -> "ran").get(10, TimeUnit.SECONDS));
    }
}
