/*
 * Binds one named target object to a table of methods that can be called by reflection, and
 * forwards its timing events to a ContextInfo sink. The constructor copies the method table and
 * registers the dispatcher with the sink under its name. invokeTimed runs a method on the target
 * while holding the target's monitor and returns the target's state checksum. While that call
 * runs, it is kept in a thread-local, so that trackEvent and trackEventDeferred can drop a
 * matching event raised during the call on the same thread when the sink filters nested calls.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EventDispatcher
{
    private final String name;
    private final Map<String, Method> methods;
    private final ContextInfo sink;
    private final JsCallSource target;
    /**
     * Holds the call that invokeTimed is running on this thread; it is cleared in the finally
     * block so later events are not taken for nested ones.
     */
    private ThreadLocal<PendingCall> currentCall = new ThreadLocal<PendingCall>();
    private static final String TAG = EventDispatcher.class.getSimpleName();
    private static final String[] strings;

    EventDispatcher(JsCallSource target, ContextInfo sink, String name, Map<String, Method> methods)
    {
        this.target = target;
        this.sink = sink;
        this.name = name;
        // Copying before wrapping means later changes to the caller's map do not change this
        // lookup table.
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        // The dispatcher can be reached through the sink as soon as it is constructed.
        sink.register(name, this);
    }

    public JsCallSource getTarget()
    {
        return target;
    }

    public Method findMethod(String method)
    {
        // Returns null for a name that was not in the map given at construction.
        return methods.get(method);
    }

    public long invokeTimed(String method, Object... params)
    {
        // One reserved method name skips reflection and the thread-local, and only reads the
        // current checksum.
        if (strings[1].equals(method)) {
            synchronized (target) {
                return target.getStateChecksum();
            }
        } else {
            Method reflectiveMethod = findMethod(method);
            currentCall.set(new PendingCall(method, params));
            try {
                // Invoking and reading the checksum under one lock means the checksum reflects the
                // call that was just made.
                synchronized (target) {
                    reflectiveMethod.invoke(target, params);
                    return target.getStateChecksum();
                }
            } catch (IllegalAccessException e) {
                // An access or invocation failure is logged and reported as checksum 0 instead of
                // being thrown.
                Logger.logError(TAG, strings[3], e);
                return 0;
            } catch (InvocationTargetException e) {
                Logger.logError(TAG, strings[2], e);
                return 0;
            } finally {
                currentCall.set(null);
            }
        }
    }

    public void trackEvent(String method, long duration, Object... params)
    {
        if (sink.filtersNestedCalls()) {
            PendingCall call = currentCall.get();
            // An event is dropped only when it matches the call in progress both by method name
            // and by parameters that are equal element by element.
            if (call != null &&
                call.method.equals(method) &&
                Arrays.equals(call.params, params)) {
                // Do not dispatch events for nested calls
                return;
            }
        }
        sink.dispatch(name, method, duration, params);
    }

    public void flushAndTrack(long duration)
    {
        sink.flush();
        // Pending sink events are flushed first, then a reserved event with no parameters records
        // the duration.
        trackEvent(strings[0], duration);
    }

    public void trackEventDeferred(String method, long duration, Object... params)
    {
        if (sink.filtersNestedCalls()) {
            PendingCall call = currentCall.get();
            if (call != null &&
                call.method.equals(method) &&
                Arrays.equals(call.params, params)) {
                // Do not dispatch events for nested calls
                return;
            }
        }
        // Same nested-call filter as trackEvent, but the sink is asked to dispatch later rather
        // than now.
        sink.dispatchDeferred(name, method, duration, params);
    }

    public void flushTime(long duration)
    {
        // Reports time for this dispatcher's name only, with no method or parameters and no
        // nested-call filtering.
        sink.dispatchTime(name, duration);
    }

    static
    {
        strings = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

    /**
     * XORs each character with one of five keys, chosen by position modulo 5; for example, index 7
     * uses the key for case 2. The early return on empty input is needed because the do/while
     * would otherwise index an empty array.
     */
    private static String decode(String encoded)
    {
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 28;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }
}
