/*
 * Registers one binding: a Button's allCaps state as a boolean property, read and written through
 * ReflectiveAccessor.
 */
package com.apptimize;

import android.widget.Button;

// Bindings of buttons.
final class ButtonHooks {
    private ButtonHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("allCaps", PropertyKind.BOOLEAN, Converters.forType(Boolean.class),
                ReflectiveAccessor.create(Button.class, Boolean.TYPE, "allCaps")));
    }
}
