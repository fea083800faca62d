package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

// A hook on an Activity method: passes the activity the method ran on to onActivity.
abstract class ActivityHook extends ReflectiveCallback {
    ActivityHook(AccessMarker marker) {
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        onActivity((Activity) receiver);
    }

    protected abstract void onActivity(Activity activity);
}
