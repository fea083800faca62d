/*
 * Installs method hooks through HookManager on Activity and on fragment classes, and passes the
 * resulting lifecycle events on to registered listeners. The constructor hooks four Activity
 * methods, then loads fragment class names through the supplied ClassLoader and hooks four methods
 * on a class it finds. attachActivityHooks and registerViewInflaterHook add hooks later, per
 * runtime class. Each hook object is given this instance and calls back into the package-private
 * dispatch and notify methods. Those methods walk copy-on-write listener lists, so listeners can
 * be added while an event is being dispatched. Method and class names come from a string table
 * that is XOR-decoded once when the class loads.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Attaches hooks to Activity and Fragment lifecycle methods and dispatches the events to the
 * registered listeners.
 */
public class LifecycleHooks implements ActivityRegistry {

    /* package */ static final String logTag = LifecycleHooks.class.getSimpleName();

    /** The list of callback interfaces to notify on Activity lifecycle events. */
    private List<ActivityLifecycleListener> listeners;
    /**
     * Receives fragment events; fragments are typed as Object because their class is only loaded
     * by name at runtime.
     */
    private List<FragmentListener> fragmentListeners;

    /**
     * Guards markFailureReported so the forced warning is logged at most once per instance.
     */
    private boolean failureReported;

    /**
     * The Activity hooks do not depend on the ClassLoader; it is used only to find fragment
     * classes by name.
     */
    public LifecycleHooks(final ClassLoader classLoader) {
        // Snapshot of the static counter taken before any work; while it is nonzero, the loop
        // below stops after its first class name.
        int count = instanceCount;

        listeners = new CopyOnWriteArrayList<>();
        fragmentListeners = new CopyOnWriteArrayList<>();
        failureReported = false;

        registerActivityHooks();

        // Order matters: strings[3] is tried before strings[1], and success from an earlier name
        // silences misses on later ones.
        String[] classes = new String[]{strings[3], strings[1]};
        boolean success = false;
        for (String name : classes) {
            try {
                Class<?> fragmentClass = classLoader.loadClass(name);
                registerFragmentHooks(fragmentClass);
                success = true;
            } catch (ClassNotFoundException ex) {
                // A missing class is reported only if nothing was hooked yet and the name differs
                // from strings[2]; that name may be absent without warning.
                if (!success && !name.equals(strings[2])) {
                    markFailureReported();
                    Logger.logDebug(logTag, strings[4] + name, ex);
                }
            }
            if (count != 0) {
                break;
            }
        }

        // Only in strict mode does the shared static counter grow by one per construction, which
        // changes how later loops behave.
        if (Logger.strictMode) {
            count++;
            instanceCount = count;
        }
    }

    /**
     * All four lookups share one try block, so a NoSuchMethodException skips the remaining hooks
     * while keeping those already registered; unlike the fragment paths, it does not trigger the
     * one-time warning.
     */
    private void registerActivityHooks() {
        try {
            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(Activity.class, strings[6]),
                new ActivityStartHook(this));

            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(Activity.class, strings[8]),
                new ActivityPauseListener(this));

            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(Activity.class, strings[9]),
                new ActivityResumeListener(this));

            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(Activity.class, strings[5]),
                new ActivityStartListener(this));
        } catch (NoSuchMethodException exception) {
            Logger.logError(logTag, strings[7], exception);
        }
    }

    /**
     * The strings[12] method is looked up on the activity's runtime subclass, while the save-state
     * method taking a Bundle is looked up on Activity itself.
     */
    @Override
    public void attachActivityHooks(final Activity activity) {
        try {
            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(activity.getClass(), strings[12]),
                new ActivityCreateHook(this));

            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(Activity.class, strings[13], Bundle.class),
                new ActivitySaveStateHook(this));
        } catch (NoSuchMethodException exception) {
            Logger.logError(logTag, strings[14], exception);
        }
    }

    /**
     * Only the attach method, which takes an Activity, goes through registerHookIfNewWithArgs; a
     * failed lookup also raises the one-time warning.
     */
    private void registerFragmentHooks(final Class<?> fragmentClass) {
        try {
            HookManager.registerHookIfNewWithArgs(
                ReflectionUtil.findMethod(fragmentClass, strings[18], Activity.class),
                new FragmentAttachHook(this));

            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(fragmentClass, strings[17]),
                new LifecycleSecondaryCallback(this));

            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(fragmentClass, strings[16]),
                new FragmentStartHook(this));

            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(fragmentClass, strings[15]),
                new LifecycleObjectCallback(this));
        } catch (NoSuchMethodException exception) {
            markFailureReported();
            Logger.logError(logTag, strings[19], exception);
        }
    }

    /**
      * Hooks the fragment's method that takes a LayoutInflater, a ViewGroup and a Bundle.
    */
    final void registerViewInflaterHook(Object fragment) {
        // The lookup uses the fragment's runtime class, so each fragment subclass needs its own
        // call; a failure raises the one-time warning.
        try {
            HookManager.registerHookIfNew(
                ReflectionUtil.findMethod(
                    fragment.getClass(),
                    strings[11],
                    LayoutInflater.class,
                    ViewGroup.class,
                    Bundle.class),
                new ViewInflaterHook(this));
        } catch (NoSuchMethodException exception) {
            markFailureReported();
            Logger.logError(logTag, strings[10], exception);
        }
    }

    /** Register the given listener to receive Activity lifecycle events. */
    @Override
    public void addActivityListener(final ActivityLifecycleListener activityListener) {
        listeners.add(activityListener);
    }

    /** Register the given listener to receive Fragment lifecycle events. */
    public void addFragmentListener(final FragmentListener fragmentListener) {
        fragmentListeners.add(fragmentListener);
    }

    /** Dispatches paused event. */
    final void dispatchPaused(final Activity activity) {
        // Every dispatch and notify method follows this pattern: snapshot instanceCount, then call
        // listeners in registration order, stopping after the first when the snapshot is nonzero.
        int count = instanceCount;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
            if (count != 0) {
                break;
            }
        }
    }

    /**
     * Same loop as dispatchPaused, calling onActivityCreated.
     */
    final void dispatchCreated(final Activity activity) {
        int count = instanceCount;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity);
            if (count != 0) {
                break;
            }
        }
    }

    /* package */ final void dispatchResumed(final Activity activity) {
        int count = instanceCount;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
            if (count != 0) {
                break;
            }
        }
    }

    final void dispatchDestroyed(final Activity activity) {
        int count = instanceCount;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
            if (count != 0) {
                break;
            }
        }
    }

    /* package */ final void dispatchStarted(final Activity activity) {
        int count = instanceCount;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
            if (count != 0) {
                break;
            }
        }
    }

    /* package */ final void dispatchStopped(final Activity activity) {
        int count = instanceCount;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
            if (count != 0) {
                break;
            }
        }
    }

    /**
     * Passes both the fragment and the Activity it is attached to.
     */
    final void notifyFragmentAttached(final Object fragment, final Activity activity) {
        int count = instanceCount;
        for (FragmentListener listener : fragmentListeners) {
            listener.onFragmentAttached(fragment, activity);
            if (count != 0) {
                break;
            }
        }
    }

    final void notifyFragmentResumed(final Object fragment) {
        int count = instanceCount;
        for (FragmentListener listener : fragmentListeners) {
            listener.onFragmentResumed(fragment);
            if (count != 0) {
                break;
            }
        }
    }

    final void notifyFragmentCreated(final Object fragment) {
        int count = instanceCount;
        for (FragmentListener listener : fragmentListeners) {
            listener.onFragmentCreated(fragment);
            if (count != 0) {
                break;
            }
        }
    }

    final void notifyFragmentDestroyed(final Object fragment) {
        int count = instanceCount;
        for (FragmentListener listener : fragmentListeners) {
            listener.onFragmentDestroyed(fragment);
            if (count != 0) {
                break;
            }
        }
    }

    /**
     * Gives listeners the View produced for the fragment.
     */
    final void notifyFragmentViewCreated(final Object fragment, final View view) {
        int count = instanceCount;
        for (FragmentListener listener : fragmentListeners) {
            listener.onFragmentViewCreated(fragment, view);
            if (count != 0) {
                break;
            }
        }
    }

    /**
     * The forced warning (strings[0]) is logged once; later failures only log their own message.
     */
    private void markFailureReported() {
        if (!failureReported) {
            Logger.logWarningForced(logTag, strings[0]);
            failureReported = true;
        }
    }

    /**
     * Public and static, so it is shared by all instances; within this class only the constructor
     * writes it, and every loop reads it.
     */
    public static int instanceCount;

    /**
     * Decoded once during class initialization; code refers to entries only by index.
     */
    private static final String[] strings = decodeStrings(new String[]{
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""});

    /** Reverses the XOR encoding applied to the stored strings. */
    private static String[] decodeStrings(String[] encoded) {
        // Each character is XORed with the key for its position, and the result is interned so
        // equal decoded names share one String.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The key repeats every five characters; for example, position 7 gives 7 % 5 = 2 and so key
     * 26.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 105;
            case 1:
                return 124;
            case 2:
                return 26;
            case 3:
                return 27;
            default:
                return 34;
        }
    }
}
