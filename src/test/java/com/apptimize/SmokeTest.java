package com.apptimize;

import android.app.ActivityManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void setupStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setSystemService("", app.getSystemService(ActivityManager.class));
        Apptimize.setup(app, "key", new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.VERBOSE));
        assertTrue(Apptimize.started);
        assertNotNull(Apptimize.core);
    }
}
