/*
 * A hook run after a dialog or popup is shown or dismissed, which passes the event to each
 * callback of the view hooker in the current SDK config.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// After an element (dialog, popup window) was shown or dismissed: tells the view hooks' callbacks.
class ElementHook extends ReflectiveCallback {
    final HookRegistry registry;
    final boolean hidden;

    ElementHook(HookRegistry registry, boolean hidden) {
        this.registry = registry;
        this.hidden = hidden;
    }

    @Override
    public void invoke(Method method, Object element, Object[] args) {
        SdkConfig config = registry.getDelegate();
        View root = hidden ? null : RootViews.of(element);
        // Nothing is sent before a config exists, or for a shown element whose root view cannot be
        // found; a dismissal needs no root, so its root stays null.
        if (config == null || (!hidden && root == null)) {
            return;
        }
        for (ViewCallback callback : config.getViewHooker().callbacks) {
            if (hidden) {
                callback.onElementHidden(element);
            } else {
                callback.onElementShown(element, root);
            }
        }
    }
}
