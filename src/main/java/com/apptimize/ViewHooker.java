/*
 * Hooks methods on classes loaded by name and holds the callbacks and weakly keyed page positions
 * that those hooks work with. The constructor first checks that one named class can be loaded,
 * reporting MISSING_CLASS if not. It then installs a ViewGroupDrawCallback on a method taking a
 * ViewGroup and an int in each of up to four classes. hookView separately hooks a named method
 * across the class hierarchy of any view that has a marker field. All class, method and field
 * names come from lookupStrings.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installs method hooks on view classes and keeps per-view ids and the registered callbacks.
 */
public class ViewHooker {
    static final String className = ViewHooker.class.getSimpleName();
    /**
     * Weak keys let the tracked objects be collected. getPagePosition returns null for unknown or
     * collected keys.
     */
    final Map<Object, Integer> pagePositions = new WeakHashMap<>();
    /**
     * Copy-on-write, so addCallback needs no lock and readers iterate a stable snapshot.
     */
    final List<ViewCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Limits the hook-failure warning to once per instance.
     */
    private boolean warned = false;
    /**
     * Makes hookClasses do its work at most once per instance.
     */
    private boolean installed = false;
    SdkConfig config;
    Counters counters;

    private static void verifyClassAvailable(ConfigProvider provider) {
        // Class.forName also initializes the class it loads. A missing class is reported instead
        // of thrown, so construction goes on.
        try {
            Class.forName(lookupStrings[8]);
            Logger.logDebug(className, lookupStrings[7]);
        } catch (ClassNotFoundException ex) {
            provider.getErrorReporter().report(ErrorCode.MISSING_CLASS);
        }
    }

    public ViewHooker(SdkConfig config, ClassLoader loader, ConfigProvider provider) {
        this.config = config;
        counters = config.getCounters();
        verifyClassAvailable(provider);
        // Runs even when the check above reported a missing class.
        hookClasses(loader);
    }

    public static boolean hasMarker(View view) {
        // Looks for a field named lookupStrings[4] on the view.
        return ReflectionUtil.hasField(view, lookupStrings[4]);
    }

    public synchronized void hookView(View view) {
        if (hasMarker(view)) {
            // Only views with the marker field are hooked. Every call for such a view passes a new
            // ViewHookCallback.
            HookManager.hookMethodHierarchy(view.getClass(), lookupStrings[5], new ViewHookCallback(this));
        }
    }

    private void hookClasses(ClassLoader loader) {
        boolean enterer = SdkConfig.debugMode;
        if (installed) {
            return;
        }
        installed = true;
        // Names are tried in the order 0, 2, 1, 3, and a class the loader cannot find is skipped.
        // When SdkConfig.debugMode is set, only the first name is tried.
        for (String name : new String[]{lookupStrings[0], lookupStrings[2], lookupStrings[1], lookupStrings[3]}) {
            try {
                hookPageCreation(loader.loadClass(name));
            } catch (ClassNotFoundException ex) {
                // OK to ignore missing class.
            }
            if (enterer) {
                break;
            }
        }
    }

    private void hookPageCreation(Class<?> cls) {
        try {
            // Looks for a method named lookupStrings[10] with parameters (ViewGroup, int). A class
            // without it logs the one-time warning and then an error that includes the exception.
            HookManager.registerHookIfNewWithArgs(ReflectionUtil.findMethod(cls, lookupStrings[10], ViewGroup.class, Integer.TYPE), new ViewGroupDrawCallback(this));
        } catch (NoSuchMethodException ex) {
            logFailureOnce();
            Logger.logError(className, lookupStrings[9], ex);
        }
    }

    public void addCallback(ViewCallback callback) {
        callbacks.add(callback);
    }

    public Integer getPagePosition(Object view) {
        return pagePositions.get(view);
    }

    private void logFailureOnce() {
        if (!warned) {
            Logger.logWarningForced(className, lookupStrings[6]);
            warned = true;
        }
    }

    private static final String[] lookupStrings;

    static {
        String[] _lookupStringsTmp = new String[11];
        _lookupStringsTmp[0] = decode("");
        _lookupStringsTmp[1] = decode("");
        _lookupStringsTmp[2] = decode("");
        _lookupStringsTmp[3] = decode("");
        _lookupStringsTmp[4] = decode("");
        _lookupStringsTmp[5] = decode("");
        _lookupStringsTmp[6] = decode("");
        _lookupStringsTmp[7] = decode("");
        _lookupStringsTmp[8] = decode("");
        _lookupStringsTmp[9] = decode("");
        lookupStrings = _lookupStringsTmp;
        // Slot 10 is filled after the field is assigned, and the field refers to this same array,
        // so the value is still visible through lookupStrings.
        _lookupStringsTmp[10] = decode("");
    }

    // Decodes an obfuscated literal by XOR-ing each char with a rotating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example, i = 8 gives 8 % 5 = 3, so the key is 91, and i = 4 takes the default
            // key 96.
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
