/*
 * A variable value with its key, its declared type name and a default flag. It is written to JSON
 * on top of the base element fields. A factory reads it back and picks the concrete subclass from
 * the "type" field. Subclasses only supply the type name and a value of their own type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable value that a config item sets: its key, type and value, and whether it is the default value.
 */
abstract class PageEntry extends Element {
    private final String key;
    private final Object value;
    private final boolean isDefault;

    PageEntry(String key, Object value, boolean isDefault, ValueOrigin origin, MatchMode mode) {
        super(origin, mode);
        this.key = key;
        this.value = value;
        this.isDefault = isDefault;
    }

    String getKey() {
        return key;
    }

    abstract String getType();

    Object getValue() {
        return value;
    }

    boolean isDefault() {
        return isDefault;
    }

    @Override
    JSONObject getJson() throws JSONException {
        // Starts from the JSON the Element base builds and adds these four fields; fromJson reads
        // them back under the same names.
        JSONObject json = baseJson();
        json.put("key", key);
        json.put("type", getType());
        // The value is put as its raw object, so its JSON form follows the value type of the
        // subclass.
        json.put("value", value);
        json.put("default", isDefault);
        return json;
    }

    static PageEntry fromJson(JSONObject json) throws JSONException {
        String key = json.getString("key");
        String type = json.getString("type");
        // optBoolean makes a missing "default" read as false, while a missing key, type or value
        // throws.
        boolean isDefault = json.optBoolean("default");
        ValueOrigin origin = originOf(json);
        MatchMode mode = modeOf(json);
        // Each branch reads "value" with the getter of its own type, so a value that does not fit
        // the type throws. For example, type "code" with value "run" gives a PageView whose method
        // name is "run".
        if (PageView.TYPE.equals(type)) {
            return new PageView(key, json.getString("value"), isDefault, origin, mode);
        } else if (StringValue.TYPE.equals(type)) {
            return new StringValue(key, json.getString("value"), isDefault, origin, mode);
        } else if (IntegerElement.TYPE.equals(type)) {
            return new IntegerElement(key, json.getInt("value"), isDefault, origin, mode);
        } else if (DoubleElement.TYPE.equals(type)) {
            return new DoubleElement(key, json.getDouble("value"), isDefault, origin, mode);
        } else if (BooleanElement.TYPE.equals(type)) {
            return new BooleanElement(key, json.getBoolean("value"), isDefault, origin, mode);
        }
        // An unknown type fails the whole parse instead of skipping the entry.
        throw new JSONException("Unknown variable type " + type);
    }
}
