/*
 * Reads a JSONObject from a declared field of the first argument by reflection and turns it into
 * attribute updates on eventTracker.core. Three checks run in order: one sets string attributes
 * from a nested object, one nulls out the attributes named in another nested object, and one
 * removes the attributes under PropertyKey.ATTRIBUTES. A null argument or a null field value does
 * nothing. Missing-field, access and JSON exceptions are logged at info level and end the call, so
 * any later checks are skipped.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON field from the first argument and forwards the property updates it holds
 */
class JsonFieldCallback extends ReflectiveCallback {
    final EventTracker eventTracker;

    JsonFieldCallback(EventTracker eventTracker) {
        this.eventTracker = eventTracker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (args[0] != null) {
            try {
                // getDeclaredField only sees fields declared on the argument's own class, not
                // inherited ones, and setAccessible lets a private field be read.
                Field summaryField = args[0].getClass().getDeclaredField(strings[2]);
                summaryField.setAccessible(true);
                JSONObject summary = (JSONObject) summaryField.get(args[0]);
                if (summary == null) {
                    return;
                }
                if (summary.has(strings[1])) {
                    // getJSONObject throws JSONException when its key is missing or does not hold
                    // an object, and this skips every later check.
                    JSONObject rawMap = summary.getJSONObject(strings[4]);
                    Map<String, Object> objectMap = JsonMapper.toMap(rawMap);
                    Map stringMap = DeviceIds.castValues(objectMap, String.class);
                    eventTracker.core.setAttributes(PropertyKey.ATTRIBUTES, stringMap);

                }
                if (summary.has(strings[8])) {
                    JSONObject rawMap = summary.getJSONObject(strings[7]);
                    Map<String, Object> objectMap = JsonMapper.toMap(rawMap);
                    Map stringMap = DeviceIds.castValues(objectMap, String.class);
                    // null values mark the properties for removal
                    for (String key : (Set<String>) stringMap.keySet()) {
                        stringMap.put(key, null);
                        if (EventTracker.stopFlag != 0) break;
                    }
                    eventTracker.core.setAttributes(PropertyKey.ATTRIBUTES, stringMap);

                }
                if (summary.has(strings[6])) {
                    eventTracker.core.removeAttributes(PropertyKey.ATTRIBUTES);
                }
            } catch (NoSuchFieldException e) {
                Logger.logInfo(EventTracker.TAG, strings[5], e);
            } catch (IllegalAccessException e) {
                Logger.logInfo(EventTracker.TAG, strings[3], e);
            } catch (JSONException e) {
                Logger.logInfo(EventTracker.TAG, strings[0], e);
            }
        }
    }

    /**
     * XORs each character with one of five key characters, chosen by index modulo 5, and interns
     * the result; applying it twice returns the input.
     */
    private static String conceal(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((int) chars[i] ^ (int) ("\u0013GYeR".charAt(i % 5)));
        }
        return new String(chars).intern();
    }

    private final static String[] strings = new String[] {
            conceal(""), conceal(""), conceal(""), conceal(""), conceal(""),
            conceal(""), conceal(""), conceal(""), conceal("")
    };
}
