/*
 * Resolves a named value for one view. The hook registry maps the view and the name to a binding,
 * and the value comes from the overrides map when that map holds the binding, otherwise from the
 * binding reading the view. Failures while reading a value are logged with the name and the view,
 * and the lookup then yields null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

public class ViewValueResolver implements Lookup {
    /**
     * The log tag uses the Lookup interface's simple name rather than this class's name.
     */
    private final static String logTag = Lookup.class.getSimpleName();
    private HookRegistry hookRegistry;
    private View view;
    /**
     * Values keyed by binding that take precedence over what the binding would read from the view.
     */
    private Map<Binding<?, ?, ?>, Object> overrides;
    private static final String[] strings;

    static {
        // Decoded once at class load; the two entries are the log message formats used in lookup.
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XORs each character with a rotating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ViewValueResolver(HookRegistry hookRegistry, View view, Map<Binding<?, ?, ?>, Object> overrides) {
        this.hookRegistry = hookRegistry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object lookup(String name) {
        Object result = null;
        Binding<?,?,?> binding = hookRegistry.find(view, name);
        if (binding == null) {
            return false;
        }
        try {
            // containsKey is checked instead of relying on get, so an override mapped to null is
            // returned as null rather than falling through to the live value.
            result = this.overrides.containsKey(binding) ? this.overrides.get(binding) : binding.getValue(view);
        } catch (IllegalDrawableStateException e) {
            Logger.logInfoForced(logTag, String.format(strings[0], name, this.view), e);
        } catch (JSONException e) {
            Logger.logInfoForced(logTag, String.format(strings[1], name, this.view), e);
        }
        return result;
    }
}
