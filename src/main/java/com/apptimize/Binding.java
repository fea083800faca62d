package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

// A named view property that visual changes can set: S is its JSON form, T its value, V the view class.
class Binding<S, T, V> {
    // The name and the value go under the keys ViewNodeTracker.fillValues reads.
    static final String NAME = ViewNodeTracker.strings[6];
    static final String KIND = "kind";
    static final String VALUE = ViewNodeTracker.strings[4];

    private final String name;
    private final PropertyKind kind;
    private final Converter<S, T> converter;
    private final ViewAdapter<T, V> accessor;
    private Method method;

    private Binding(String name, PropertyKind kind, Converter<S, T> converter, ViewAdapter<T, V> accessor) {
        this.name = name;
        this.kind = kind;
        this.converter = converter;
        this.accessor = accessor;
    }

    static <S, T, V> Binding<S, T, V> create(String name, PropertyKind kind, Converter<S, T> converter, ViewAdapter<T, V> accessor) {
        return new Binding<>(name, kind, converter, accessor);
    }

    String getName() {
        return name;
    }

    Converter<S, T> getConverter() {
        return converter;
    }

    ViewAdapter<T, V> getAccessor() {
        return accessor;
    }

    // The hooked method that changes this property.
    void setMethod(Method method) {
        this.method = method;
    }

    // Also hooks another method of the view class that changes this property.
    void attach(HookRegistry registry, String methodName, Class<?>... parameterTypes) {
        try {
            registry.bind(this, ReflectionUtil.findMethod(accessor.getViewClass(), methodName, parameterTypes));
        } catch (NoSuchMethodException e) {
            Logger.logWarning(HookRegistry.TAG, "No method to hook for " + name, e);
        }
    }

    // The view's value in JSON form.
    @SuppressWarnings("unchecked")
    Object getValue(View view) throws JSONException {
        T value = accessor.readValue((V) view);
        return value == null ? null : converter.toJson(value);
    }

    @SuppressWarnings("unchecked")
    void setValue(View view, Object value) throws JSONException {
        accessor.writeValue((V) view, value == null ? null : converter.fromJson((S) value));
    }

    // Null when the view has no value.
    JSONObject toJson(View view) throws JSONException {
        Object value = getValue(view);
        if (value == null) {
            return null;
        }
        return new JSONObject().put(NAME, name).put(KIND, kind.name()).put(VALUE, value);
    }
}
