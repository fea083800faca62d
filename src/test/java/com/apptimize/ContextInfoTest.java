/*
 * Tests, under Robolectric, how ContextInfo decides whether this process runs the SDK; runAs makes
 * the ActivityManager report the current pid under a chosen process name. The first test checks
 * that an uninitialized instance counts as running, that a ":remote" process does not, and that
 * the main process does. The others check two cases for a ":remote" process. With multiprocess
 * mode on, it binds to the hub service and sends the hub messages. With the mode off, it neither
 * starts nor binds.
 */
package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ContextInfoTest {

    private static Application runAs(String processName) {
        Application app = TestSdk.app();
        // A single running-process entry with this process's pid, so a lookup by pid yields
        // processName.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                List.of(new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)));
        return app;
    }

    @Test
    public void onlyTheMainProcessHoldsTheStateInMultiprocessMode() {
        TestSdk.reset();
        Application app = runAs(TestSdk.app().getPackageName() + ":remote");
        // Before init the instance reports running, and checkRunning does not throw.
        ContextInfo single = new ContextInfo(new ConfigProvider());
        assertTrue(single.isRunning());
        single.checkRunning();

        ContextInfo other = new ContextInfo(new ConfigProvider());
        other.init(app);
        assertFalse(other.isRunning());
        // Where isRunning is false, checkRunning throws IllegalStateException.
        assertThrows(IllegalStateException.class, other::checkRunning);

        ContextInfo main = new ContextInfo(new ConfigProvider());
        main.init(runAs(app.getPackageName()));
        assertTrue(main.isRunning());
        main.checkRunning();
    }

    @Test
    public void aSecondProcessRegistersWithTheHubThroughTheServiceAndSendsItsCalls() {
        Application app = runAs(TestSdk.app().getPackageName());
        TestSdk.start(new ApptimizeOptions().setMultiprocessModeEnabled(true));
        // A bind to HubService now gets the binder of a service set up in this test, so the second
        // process reaches a hub in the same VM.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HubService.class),
                Robolectric.setupService(HubService.class).onBind(new Intent(app, HubService.class)));
        // The messages the hub's looper hands out, as "handler class: what".
        List<String> handled = Collections.synchronizedList(new ArrayList<>());
        Looper hubLooper = LooperProvider.getInstance().looper();
        hubLooper.setMessageLogging(line -> {
            // Group 1 captures the handler's class and group 2 the message's what number, taken
            // only from lines whose callback is null.
            Matcher message = Pattern.compile("Handler \\((\\S+)\\) \\S+ null: (\\d+)").matcher(line);
            if (message.find()) {
                handled.add(message.group(1) + ": " + message.group(2));
            }
        });

        ContextInfo other = new ContextInfo(new ConfigProvider());
        other.init(runAs(app.getPackageName() + ":remote"));
        // Runs the main looper's pending work so the service connection completes before dispatch.
        ShadowLooper.idleMainLooper();
        other.dispatch("store", "set", 1L, new Object[]{"red"});
        // Runs every message queued on the hub looper; logging is then switched off so later
        // messages leave the list unchanged.
        shadowOf(hubLooper).idle();
        hubLooper.setMessageLogging(null);
        // The hub gets the registration (1), answers the second process's handler (4) and gets its call (2).
        // The hub finds no dispatcher for that call: its keys are hidden strings, blank here, so they
        // collapse into one entry of the message's data (a wall of this tree).
        assertTrue(handled.toString(), handled.containsAll(List.of("com.apptimize.MessageHandler: 1",
                "android.os.Handler: 4", "com.apptimize.MessageHandler: 2")));
    }

    @Test
    public void aSecondProcessDoesNotStartWithMultiprocessModeOff() {
        Application app = runAs(TestSdk.app().getPackageName() + ":remote");
        TestSdk.start(new ApptimizeOptions());
        // With the mode off, a non-main process never sets started and binds no service.
        assertFalse(Apptimize.started);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
