/*
 * Base for converters between a color type and a JSON array; subclasses supply the step from RGB
 * to a value, the step from a value to an array, and the value class, which also serves as the
 * property type.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

// Converts a color value to and from its JSON form, an [r, g, b, a] array.
abstract class ColorConverter<T> implements Converter<JSONArray, T> {
    protected abstract T fromRgb(int red, int green, int blue);

    protected abstract int[] toRgbaArray(T value);

    @Override
    public abstract Class<T> getValueClass();

    @Override
    public JSONArray toJson(T value) {
        JSONArray result = new JSONArray();
        // Parts go into the array in the order the subclass returns them, for example [255, 0, 0,
        // 255].
        for (int part : toRgbaArray(value)) {
            result.put(part);
        }
        return result;
    }

    @Override
    public T fromJson(JSONArray rgba) throws JSONException {
        // Only the first three entries are read, so any alpha is dropped on the way in; an array
        // shorter than three throws JSONException.
        return fromRgb(rgba.getInt(0), rgba.getInt(1), rgba.getInt(2));
    }

    @Override
    public Class<JSONArray> getJsonType() {
        return JSONArray.class;
    }

    @Override
    public Class<T> getPropertyType() {
        return getValueClass();
    }
}
