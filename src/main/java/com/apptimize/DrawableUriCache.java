/*
 * Maps Drawables to URIs and back, keeping both directions in maps owned by a DrawableRegistry.
 * toUri hands out a new URI for each unseen drawable, numbered by the registry map's current size,
 * and cache stores the drawable under that URI so that get can return it later. All map access
 * synchronizes on the registry object, so any instances built over the same registry share one
 * numbering and one lookup table.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriCache implements Binder {
    final DrawableRegistry registry;

    /**
     * Index 1 is the URI scheme used by toUri; index 0 is the error text logged in cache.
     */
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                decode(""),
                decode("")
        };
    }

    // Decodes an obfuscated string literal.
    private static String decode(final String encoded) {
        // The do-while below reads chars[0] before checking the length, so empty input must return
        // here.
        if (encoded.length() == 0) return "";
        final char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            final int key;
            // The key cycles through five values by index: for example, index 7 gives 7 % 5 = 2,
            // so that char is XORed with 56.
            switch (i % 5) {
            case 0:
                key = 53;
                break;
            case 1:
                key = 19;
                break;
            case 2:
                key = 56;
                break;
            case 3:
                key = 112;
                break;
            default:
                key = 122;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    private DrawableUriCache(final DrawableRegistry registry) {
        this.registry = registry;
    }

    @Override
    public URI toUri(final Drawable drawable) throws URISyntaxException {
        URI drawableUri;
        // Check and insert happen under one lock, so two threads cannot give the same drawable two
        // different URIs.
        synchronized (registry) {
            if (registry.drawableUris.containsKey(drawable)) {
                drawableUri = registry.drawableUris.get(drawable);
            } else {
                // The size before insertion becomes the number: the first drawable gets 0 and the
                // next gets 1. This class never removes from drawableUris.
                final int size = registry.drawableUris.size();
                // The three-argument URI constructor yields scheme:number with scheme STRINGS[1]
                // and no fragment. It throws URISyntaxException if that scheme is invalid.
                drawableUri = new URI(STRINGS[1], Integer.toString(size), null);
                registry.drawableUris.put(drawable, drawableUri);
            }
        }
        return drawableUri;
    }

    @Override
    public void cache(final Drawable d) {
        // The lock is held across toUri, which re-enters the same monitor (Java allows this), so
        // assigning a URI and storing the drawable happen as one step.
        synchronized (registry) {
            try {
                registry.drawablesByUri.put(this.toUri(d), d);
            } catch (final URISyntaxException e) {
                Logger.logError(DrawableRegistry.TAG, STRINGS[0]);
                // cache declares no checked exception, so the URISyntaxException is rethrown
                // wrapped after logging.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable get(final URI uri) {
        Drawable drawable;
        synchronized (registry) {
            drawable = registry.drawablesByUri.get(uri);
        }
        return drawable;
    }

    @Override
    public Resources getResources() {
        return registry.getResources();
    }

    /**
     * The marker argument is ignored; it only selects this package-visible constructor over the
     * private one.
     */
    DrawableUriCache(final DrawableRegistry registry, final ConstructorMarker arg2) {
        this(registry);
    }
}
