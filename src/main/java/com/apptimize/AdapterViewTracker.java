package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

// Watches the adapter of an adapter view: when its data changes, the node picks up the new child views.
class AdapterViewTracker extends DataSetObserver {
    final ViewNodeContract node;
    final View view;

    AdapterViewTracker(ViewNodeContract node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void onChanged() {
        view.post(new AdapterViewRefresher(this, node));
    }

    @Override
    public void onInvalidated() {
        onChanged();
    }
}
