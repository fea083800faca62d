/*
 * Registers and binds two numeric properties on View: alpha as a float and visibility as an int.
 * Each is read and written reflectively and converted through a number converter of the matching
 * type.
 */
package com.apptimize;

import android.view.View;

// Bindings that every view has, containers included.
final class ViewGroupHooks {
    private ViewGroupHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("alpha", PropertyKind.NUMERIC, new FloatNumberConverter(),
                ReflectiveAccessor.create(View.class, Float.TYPE, "alpha")));
        registry.registerAndBind(Binding.create("visibility", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(View.class, Integer.TYPE, "visibility")));
    }
}
