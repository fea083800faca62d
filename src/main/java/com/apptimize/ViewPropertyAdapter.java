package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

// A view adapter that's capable of adapting a property from a view and modify a delegate adapter that can write view attributes
public class ViewPropertyAdapter<V extends View> implements ViewAdapter<DrawableSource, V> {
    private static final String TAG = ViewPropertyAdapter.class.getSimpleName();
    private Binder binder;
    private ViewAdapter<Drawable, V> delegate;

    public ViewPropertyAdapter(Binder binder, ViewAdapter<Drawable, V> delegate) {
        this.binder = binder;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getViewClass() {
        return this.delegate.getViewClass();
    }

    @Override
    public Method getAccessorMethod() throws NoSuchMethodException {
        return delegate.getAccessorMethod();
    }

    @Override
    public void writeValue(V target, DrawableSource value) {
        // write to the delegate -- another adapter that knows how to write attributes from a view
        // the value to the delegate will be computed based on the property value of the current binding
        // and the backing value provided by the value object argument
        DrawableSource current = readValue(target);
        current.applyTo(binder);
        delegate.writeValue(target, value.resolve(current));
    }

    @Override
    public DrawableSource readValue(V target) {
        return DrawableVisitors.wrap(this.delegate.readValue(target));
    }
}
