package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// After the hooked method ran on a marked view: the view is shown as an element of its own.
class ViewHookCallback extends ReflectiveCallback {
    final ViewHooker hooker;

    ViewHookCallback(ViewHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (receiver instanceof View) {
            for (ViewCallback callback : hooker.callbacks) {
                callback.onElementShown(receiver, ((View) receiver).getRootView());
            }
        }
    }
}
