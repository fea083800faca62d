/*
 * Tests, under Robolectric, how the activity tracker turns activity lifecycle steps into app-level
 * transitions for its listeners, and how ExperimentManager's foreground count follows them. The
 * helpers find the tracker through the SDK's lifecycle registry and read the private count by
 * reflection. They also wait on the shared timer, which runs tasks one at a time in time order, so
 * a task due after a delay signals that every earlier task due by then has run. The first test
 * leaves the app and returns to it. The second moves between activities and recreates one, and
 * neither step may produce a transition.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /** Records the app-level transitions that the tracker hands to its listeners. */
    static class Transitions implements ActivityListener {
        /**
         * next() blocks up to 10 seconds, so entries delivered from another thread are still seen;
         * on timeout it returns null and the following assertEquals fails.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

        @Override
        public void onActivityStarted(Activity activity) {
            seen.add("started");
        }

        @Override
        public void onAppBackground() {
            seen.add("background");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            seen.add("resumed");
        }

        String next() throws InterruptedException {
            return seen.poll(10, TimeUnit.SECONDS);
        }
    }

    /** The tracker that Apptimize.initialize registered on the platform lifecycle callbacks. */
    private static ActivityTracker tracker() {
        // Returns the tracker of the first ActivityCallbacks among the registry's listeners, and
        // fails the test if initialization registered none.
        for (ActivityLifecycleListener l : ((ActivityLifecycleRegistry) Apptimize.activityRegistry).listeners) {
            if (l instanceof ActivityCallbacks) {
                return ((ActivityCallbacks) l).tracker;
            }
        }
        throw new AssertionError("no ActivityTracker registered");
    }

    /** ExperimentManager's count of foreground entries, which ExperimentActivityListener keeps. */
    private static int pending() throws Exception {
        // The tests expect this private field to be 1 after the app entered the foreground and 0
        // after it left.
        Field f = ExperimentManager.class.getDeclaredField("pendingCount");
        f.setAccessible(true);
        return f.getInt(Apptimize.core.getExperimentManager());
    }

    /** Waits until the timer ran its tasks due within the delay: it runs them one at a time in time order. */
    private static void awaitTimer(TimerProvider timers, long delay) throws InterruptedException {
        // The timer task counts this latch down, so its release means every task due within delay
        // has already run on the timer's thread.
        CountDownLatch past = new CountDownLatch(1);
        timers.createTimer(past::countDown).schedule(delay);
        assertTrue(past.await(10, TimeUnit.SECONDS));
    }

    private static ActivityController<Activity> open() {
        // Create, start and resume together make the tracker report a started activity.
        return Robolectric.buildActivity(Activity.class).create().start().resume();
    }

    @Test
    public void homeSendsTheAppToBackgroundAfterTheDelayAndReturnBringsItBack() throws Exception {
        TestSdk.start();
        Transitions seen = new Transitions();
        tracker().addListener(seen);

        // The first activity yields "started", and the drain lets ExperimentManager's listener
        // record the foreground entry before the count is read.
        ActivityController<Activity> first = open();
        assertEquals("started", seen.next());
        TestSdk.drain();
        assertEquals(1, pending());

        // Stopping the only open activity reports "background" once the tracker's delay has
        // passed, which next() waits out.
        first.pause().stop();
        assertEquals("background", seen.next());
        TestSdk.drain();
        assertEquals(0, pending());

        // A listener added now is brought up to the current state at once.
        Transitions late = new Transitions();
        tracker().addListener(late);
        // A poll with no wait, so the replayed state must already be queued when addListener
        // returns.
        assertEquals("background", late.seen.poll());

        // Restarting the same activity from the background reports "resumed", not "started".
        first.start().resume();
        assertEquals("resumed", seen.next());
        TestSdk.drain();
        assertEquals(1, pending());
    }

    @Test
    public void movingToASecondActivityOrRecreatingOneGivesNeither() throws Exception {
        TestSdk.start();
        Transitions seen = new Transitions();
        tracker().addListener(seen);

        ActivityController<Activity> first = open();
        assertEquals("started", seen.next());
        ActivityController<Activity> second = open();
        // The second activity is open before the first stops, so the app never leaves the
        // foreground, and waiting 700 ms on the timer lets any check the stop scheduled run first.
        first.pause().stop();
        TimerProvider timers = Apptimize.configProvider.getTimerProvider();
        awaitTimer(timers, 700L);

        // Hold the tracker's timer thread so that the recreated activity starts within the delay.
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the timer's single thread until hold is released, so nothing the
        // recreate schedules can run before the new instance has started.
        timers.createTimer(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).schedule(0L);
        second.recreate();
        hold.countDown();
        awaitTimer(timers, 700L);
        TestSdk.drain();
        // No transition followed the first "started", and the foreground count is still 1.
        assertNull(seen.seen.poll());
        assertEquals(1, pending());
    }
}
