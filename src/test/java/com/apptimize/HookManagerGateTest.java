/*
 * Tests HookManager's static gates, which decide whether method hooking may proceed. The
 * initialized flag is toggled through reflection, and the active and running flags through
 * setters. canRun and isEnabled are checked across those flags and across stop and restart. The
 * registration calls are checked to change nothing and reach no callback while the gates are shut.
 * restore runs after each test and puts every flag back, so the shared static state does not carry
 * into other tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class HookManagerGateTest {

    /**
     * Empty methods to register hooks on: one with a single argument and one with six.
     */
    static class Library {
        void track(String name) {
        }

        void wide(int a, int b, int c, int d, int e, int f) {
        }
    }

    /**
     * Counts each invoke; a count of zero shows that no hook ran.
     */
    static class Counting extends ReflectiveCallback {
        int calls;

        @Override
        public void invoke(Method method, Object receiver, Object[] args) {
            calls++;
        }
    }

    // init() cannot succeed in this tree (the hook payload is absent): set the flag it sets last.
    private static void setInitialized(boolean value) throws Exception {
        Field field = HookManager.class.getDeclaredField("initialized");
        field.setAccessible(true);
        // The field is static, so the receiver is null.
        field.setBoolean(null, value);
    }

    @After
    public void restore() throws Exception {
        setInitialized(false);
        HookManager.restart();
        HookManager.setActive(false);
        HookManager.setRunning(false);
    }

    @Test
    public void gatesFollowInitializationTheActiveAndRunningFlagsAndStop() throws Exception {
        TestSdk.reset();
        HookManager.setActive(true);
        HookManager.setRunning(true);
        // isAnyActive follows the flags alone, but canRun and isEnabled stay false while not
        // initialized.
        assertTrue(HookManager.isAnyActive());
        assertFalse(HookManager.canRun());
        assertFalse(HookManager.isEnabled());

        setInitialized(true);
        HookManager.setRunning(false);
        // Once initialized and active with running off, both gates open. stop shuts canRun but not
        // isEnabled, and restart reopens canRun.
        assertTrue(HookManager.canRun());
        assertTrue(HookManager.isEnabled());
        HookManager.stop();
        assertFalse(HookManager.canRun());
        assertTrue(HookManager.isEnabled());
        HookManager.restart();
        assertTrue(HookManager.canRun());

        HookManager.setActive(false);
        HookManager.setRunning(true);
        assertFalse(HookManager.canRun());
        assertFalse(HookManager.isEnabled());
        // Here stop leaves canRun true, unlike the earlier stop made with active on.
        HookManager.stop();
        assertTrue(HookManager.canRun());

        HookManager.setRunning(false);
        // With both flags off, nothing reports active.
        assertFalse(HookManager.isAnyActive());
    }

    @Test
    public void registrationsAreNoOpsWhileHookingIsUnavailable() throws Exception {
        TestSdk.reset();
        Method track = Library.class.getDeclaredMethod("track", String.class);
        Method wide = Library.class.getDeclaredMethod("wide",
                int.class, int.class, int.class, int.class, int.class, int.class);
        Counting callback = new Counting();
        HookManager.setActive(true);
        HookManager.setRunning(false);

        // Not initialized; then initialized but stopped with event import off.
        for (int round = 0; round < 2; round++) {
            HookManager.registerHookSimple(track, callback);
            HookManager.registerHookWithArgs(track, callback);
            HookManager.registerHookWithArgs(wide, callback);
            HookManager.registerHookIfNew(track, callback);
            HookManager.registerHookIfNewWithArgs(track, callback);
            // A method that exists still gives true, even though nothing gets hooked.
            assertTrue(HookManager.hookMethodByName(callback, Library.class, "track", String.class));
            HookManager.hookMethodHierarchy(Library.class, "track", callback);

            // invokeHooked hands back the value given after the method, and the counter stays at
            // zero.
            assertEquals("kept", HookManager.invokeHooked(new Library(), track, "kept", "event"));
            assertEquals(0, callback.calls);
            // The second round runs initialized but stopped.
            setInitialized(true);
            HookManager.stop();
        }
        // A name with no such method on the class gives false.
        assertFalse(HookManager.hookMethodByName(callback, Library.class, "absent"));
    }
}
