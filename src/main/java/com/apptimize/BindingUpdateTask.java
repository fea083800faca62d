package com.apptimize;

import android.app.Activity;
import android.view.View;

// Puts the node's changes back on its view after the app set the bound property.
class BindingUpdateTask implements ActivityReadyListener {
    final ViewNodeTracker owner;
    final Binding binding;
    final View view;

    BindingUpdateTask(ViewNodeTracker owner, Binding binding, View view) {
        this.owner = owner;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void onActivityReady(Activity activity) {
        new ViewUpdateTask(owner, view).run();
    }
}
