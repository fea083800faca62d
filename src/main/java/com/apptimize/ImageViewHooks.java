package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

// Bindings of image views.
final class ImageViewHooks {
    private ImageViewHooks() {
    }

    static void install(HookRegistry registry) {
        registry.registerAndBind(Binding.create("imageAlpha", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(ImageView.class, Integer.TYPE, "imageAlpha")));
        // The image's drawables are named through the registry ResourceHooks made; the value is a drawable source.
        Binder binder = ((DrawableRegistry) DrawableVisitors.context).register("imageDrawable");
        registry.registerAndBind(Binding.create("imageDrawable", PropertyKind.DRAWABLE,
                Converters.forType(DrawableSource.class), new ViewPropertyAdapter<>(binder,
                        ReflectiveAccessor.create(ImageView.class, Drawable.class, "imageDrawable"))));
    }
}
