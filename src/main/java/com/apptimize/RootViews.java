package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

// Finds the root view of the window that shows an activity or a tracked element.
final class RootViews {
    private RootViews() {
    }

    static View of(Activity activity) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().peekDecorView();
        if (decor == null || decor.getWidth() == 0 || decor.getHeight() == 0) {
            throw new CaptureException();
        }
        return decor;
    }

    // Null when the element is not on screen.
    static View of(Object element) {
        View view = null;
        if (element instanceof View) {
            view = (View) element;
        } else if (element instanceof Dialog) {
            Window window = ((Dialog) element).getWindow();
            view = window == null ? null : window.peekDecorView();
        } else if (element instanceof PopupWindow) {
            view = ((PopupWindow) element).getContentView();
        }
        return view == null || !view.isShown() ? null : view.getRootView();
    }
}
