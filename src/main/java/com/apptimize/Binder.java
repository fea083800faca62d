package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

// Names drawables by URI, so they can be described to the dashboard and found again.
interface Binder {
    URI toUri(Drawable drawable) throws URISyntaxException;

    void cache(Drawable drawable);

    Drawable get(URI uri);

    Resources getResources();
}
