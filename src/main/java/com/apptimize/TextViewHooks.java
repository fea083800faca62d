/*
 * Registers two TextView bindings, maxLines through an integer converter and textScaleX through a
 * float converter, each reaching the view by reflection under its primitive type.
 */
package com.apptimize;

import android.widget.TextView;

// Bindings of text views.
final class TextViewHooks {
    private TextViewHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("maxLines", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(TextView.class, Integer.TYPE, "maxLines")));
        registry.registerAndBind(Binding.create("textScaleX", PropertyKind.NUMERIC, new FloatNumberConverter(),
                ReflectiveAccessor.create(TextView.class, Float.TYPE, "textScaleX")));
    }
}
