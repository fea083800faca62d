/*
 * Registry of Bindings keyed first by the view class name from each binding's accessor and then by
 * binding name. register stores a binding. registerAndBind also hooks the accessor method through
 * HookManager once a delegate is set. find and collectViewData walk a view's class and its
 * superclasses, so a binding registered on a base view class also applies to subclasses.
 * setDelegate must be called before binding; otherwise bindMethod hooks nothing and logs an error.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HookRegistry {
    /**
     * The outer key is the fully qualified name from Class.getName, and the inner key is the
     * binding name. A later registration with the same class and name replaces the earlier one.
     */
    private final Map<String, Map<String, Binding<?, ?, ?>>> hooks = new HashMap<String, Map<String, Binding<?, ?, ?>>>();
    private SdkConfig delegate;

    /**
     * Indices 4, 5 and 6 are format strings that take the binding name and the view.
     */
    private static final String[] STRINGS;

    public static final String TAG;

    static {
        STRINGS = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        // Simple name of this class, used as the log tag for every message here.
        TAG = HookRegistry.class.getSimpleName();
    }

    // Decodes an obfuscated string literal.
    private static String decode(final String encoded) {
        // Empty input returns at once because the do-while would otherwise read chars[0].
        // Otherwise each char is XORed with a key chosen by index mod 5; for example, index 6 uses
        // key 40.
        if (encoded.length() == 0) return "";
        final char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
            case 0:
                key = 58;
                break;
            case 1:
                key = 40;
                break;
            case 2:
                key = 32;
                break;
            case 3:
                key = 22;
                break;
            default:
                key = 44;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Only bindings whose converter yields a Drawable or DrawableSource, including their
     * subclasses, are checked. A missing registration is only logged, and register continues.
     */
    private static void warnIfDrawableUnresolved(final Binding<?, ?, ?> binding) {
        final Class<?> targetClass = binding.getConverter().getValueClass();
        if (Drawable.class.isAssignableFrom(targetClass) || DrawableSource.class.isAssignableFrom(targetClass)) {
            if (!DrawableRegistry.isRegistered(binding.getName())) {
                Logger.logError(TAG, STRINGS[1] + binding.getName() + STRINGS[2]);
            }
        }
    }

    public Binding register(final Binding<?, ?, ?> binding) {
        // Keyed by getName so that it matches the lookups in findInHierarchy and collectViewData.
        final String className = binding.getAccessor().getViewClass().getName();
        warnIfDrawableUnresolved(binding);
        // The inner map is created lazily on the first binding for a class.
        if (!hooks.containsKey(className)) {
            hooks.put(className, new HashMap<String, Binding<?, ?, ?>>());
        }
        hooks.get(className).put(binding.getName(), binding);
        if (Logger.strictMode) {
            DebugFlags.mode++;
        }
        return binding;
    }

    private void bindMethod(final Binding<?, ?, ?> binding, Method method) {
        if (delegate != null) {
            // The hook receives the current delegate, so a later setDelegate does not affect hooks
            // already installed.
            HookManager.registerHookSimple(method, new BindingHook(delegate, binding, method));
            binding.setMethod(method);
            if (DebugFlags.mode == 0) {
                return;
            }
        }
        Logger.logError(TAG, STRINGS[3]);
    }

    /**
     * Registration comes before the accessor method lookup. If getAccessorMethod throws
     * NoSuchMethodException, the binding stays registered, only a warning is logged, and the same
     * binding is returned.
     */
    public <S, T, V> Binding<S, T, V> registerAndBind(final Binding<S, T, V> binding) {
        register(binding);
        try {
            bindMethod(binding, binding.getAccessor().getAccessorMethod());
        } catch (final NoSuchMethodException e) {
            Logger.logWarning(TAG, STRINGS[0] + binding.getName(), e);
        }
        return binding;
    }

    /**
     * Hooks a method chosen by the caller instead of the accessor's own method; the binding is not
     * registered here.
     */
    public void bind(final Binding<?, ?, ?> binding, final Method method) {
        bindMethod(binding, method);
    }

    /**
     * Looks up by the view's runtime class; view must not be null, or getClass throws.
     */
    public Binding<?, ?, ?> find(final Object view, final String name) {
        return findInHierarchy(view.getClass(), name);
    }

    /**
     * Recurses up the superclass chain until it reaches the null above Object. The nearest class
     * with a matching name wins: if C extends B extends A and both B and A have the name, B's
     * binding is returned.
     */
    private Binding<?, ?, ?> findInHierarchy(final Class<?> clazz, final String name) {
        if (clazz == null) {
            return null;
        }
        final Map<String, Binding<?, ?, ?>> classHooks = hooks.get(clazz.getName());
        if (classHooks != null && classHooks.containsKey(name)) {
            return classHooks.get(name);
        }
        return findInHierarchy(clazz.getSuperclass(), name);
    }

    /**
     * Collects JSON for the bindings on the view's class and then on each superclass. Unlike
     * findInHierarchy, same-named bindings on a class and on its parent are both included. Order
     * within one class follows the inner HashMap and is unspecified.
     */
    public JSONArray collectViewData(final View view) {
        final boolean debugging = DebugFlags.mode != 0;
        final Class<?> startClass = view.getClass();
        final JSONArray attributes = new JSONArray();
        for (Class<?> clazz = startClass; clazz != null; clazz = clazz.getSuperclass()) {
            final Map<String, Binding<?, ?, ?>> classHooks = hooks.get(clazz.getName());
            if (classHooks != null) {
                for (final Binding<?, ?, ?> binding : classHooks.values()) {
                    try {
                        final JSONObject item = binding.toJson(view);
                        // Outside debugging, a null result is logged at info level and left out of
                        // the array.
                        if (item == null) {
                            Logger.logInfo(TAG, String.format(STRINGS[4], binding.getName(), view));
                            if (!debugging) {
                                continue;
                            }
                        }
                        attributes.put(item);
                    } catch (final JSONException e) {
                        Logger.logInfo(TAG, String.format(STRINGS[6], binding.getName(), view), e);
                    } catch (final IllegalDrawableStateException e) {
                        // A StateMismatchException is skipped without logging unless
                        // Settings.debug or debugging is on. Any other
                        // IllegalDrawableStateException is logged at debug level.
                        if (e instanceof StateMismatchException && !Settings.debug && !debugging) {
                            continue;
                        }
                        Logger.logDebug(TAG, String.format(STRINGS[5], binding.getName(), view), e);
                    }
                    if (debugging) {
                        break;
                    }
                }
            }
            if (debugging) {
                break;
            }
        }

        return attributes;
    }

    /**
     * Read by bindMethod at hook time; bindings attempted before this call are not hooked
     * afterwards.
     */
    public void setDelegate(final SdkConfig delegate) {
        this.delegate = delegate;
    }

    SdkConfig getDelegate() {
        return delegate;
    }
}
