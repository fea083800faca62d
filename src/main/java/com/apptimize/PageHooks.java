package com.apptimize;

import android.widget.ViewAnimator;

// Bindings of paged views: the page a flipper or animator shows.
final class PageHooks {
    private PageHooks() {
    }

    static void install(HookRegistry registry, PageHost pageHost) {
        registry.registerAndBind(Binding.create("displayedChild", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(ViewAnimator.class, Integer.TYPE, "displayedChild")));
    }
}
