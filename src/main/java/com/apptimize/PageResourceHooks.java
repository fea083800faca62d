package com.apptimize;

import android.content.res.Resources;
import android.widget.TabHost;

// Bindings of tabbed pages: the tab a tab host shows.
final class PageResourceHooks {
    private PageResourceHooks() {
    }

    static void install(HookRegistry registry, Resources resources, PageHost pageHost) {
        registry.registerAndBind(Binding.create("currentTab", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(TabHost.class, Integer.TYPE, "currentTab")));
    }
}
