package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

// Bindings of image views.
final class ImageViewHooks {
    private ImageViewHooks() {
    }

    static void install(HookRegistry registry, PageHost pageHost) {
        registry.registerAndBind(Binding.create("imageAlpha", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(ImageView.class, Integer.TYPE, "imageAlpha")));
        // The image's drawables are named through the registry ResourceHooks made; a change names an image the page
        // host downloaded.
        Binder binder = ((DrawableRegistry) DrawableVisitors.context).register("imageDrawable");
        registry.registerAndBind(Binding.create("imageDrawable", PropertyKind.DRAWABLE,
                new DrawableSourceConverter(pageHost), new ViewPropertyAdapter<>(binder,
                        ReflectiveAccessor.create(ImageView.class, Drawable.class, "imageDrawable"))));
    }
}
