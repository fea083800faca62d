package com.apptimize;

import android.view.View;

// Told when an element (dialog, popup window, page view) is shown or goes away.
interface ViewCallback {
    void onElementShown(Object element, View root);

    void onElementHidden(Object element);
}
