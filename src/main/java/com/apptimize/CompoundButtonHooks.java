/*
 * Registers one binding: the checked state of CompoundButton and its subclasses, as a boolean
 * property read and written through ReflectiveAccessor.
 */
package com.apptimize;

import android.widget.CompoundButton;

// Bindings of check boxes, switches and radio buttons.
final class CompoundButtonHooks {
    private CompoundButtonHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("checked", PropertyKind.BOOLEAN, Converters.forType(Boolean.class),
                ReflectiveAccessor.create(CompoundButton.class, Boolean.TYPE, "checked")));
    }
}
