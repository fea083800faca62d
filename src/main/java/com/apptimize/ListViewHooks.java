/*
 * Registers one numeric binding, dividerHeight on ListView, accessed through ReflectiveAccessor as
 * an int and converted by IntegerNumberConverter.
 */
package com.apptimize;

import android.widget.ListView;

// Bindings of list views.
final class ListViewHooks {
    private ListViewHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("dividerHeight", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(ListView.class, Integer.TYPE, "dividerHeight")));
    }
}
