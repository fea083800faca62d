package com.apptimize;

import java.lang.reflect.Method;

// Reads and writes one property of a view class; T is the property's type, V the view's.
interface ViewAdapter<T, V> {
    Class<V> getViewClass();

    // The setter, which is hooked to notice when the app changes the property.
    Method getAccessorMethod() throws NoSuchMethodException;

    T readValue(V target);

    void writeValue(V target, T value);
}
