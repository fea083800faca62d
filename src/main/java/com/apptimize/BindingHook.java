package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// Called after the app runs a hooked setter: tells the view's node that the bound property changed.
class BindingHook extends ReflectiveCallback {
    final SdkConfig config;
    final Binding<?, ?, ?> binding;
    final Method method;

    BindingHook(SdkConfig config, Binding<?, ?, ?> binding, Method method) {
        this.config = config;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void invoke(Method called, Object receiver, Object[] args) {
        ViewNodeContract node = receiver instanceof View ? config.getNode((View) receiver) : null;
        if (node != null) {
            node.onHookBound(binding, method);
        }
    }
}
