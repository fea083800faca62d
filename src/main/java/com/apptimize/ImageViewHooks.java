package com.apptimize;

import android.widget.ImageView;

// Bindings of image views.
final class ImageViewHooks {
    private ImageViewHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("imageAlpha", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(ImageView.class, Integer.TYPE, "imageAlpha")));
    }
}
