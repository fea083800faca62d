/*
 * Picks a DrawableSource by the drawable's runtime class. A bitmap gets a holder and a state list
 * gets a wrapper carrying its state sets. Anything else, null included, gets a source that caches
 * the drawable and returns it as is. Each source receives the static context as it stands at the
 * time of the call.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Wraps a drawable in the DrawableSource for its kind.
final class DrawableVisitors {
    static ApptimizeContext context;

    private DrawableVisitors() {
    }

    static DrawableSource wrap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return new BitmapDrawableHolder(context, (BitmapDrawable) drawable);
        }
        if (drawable instanceof StateListDrawable) {
            StateListDrawable states = (StateListDrawable) drawable;
            // This first wrapper, built with no state sets, only reads the drawable's state count
            // and sets for the wrapper that is returned.
            StateListDrawableWrapper plain = new StateListDrawableWrapper(context, states, Collections.<int[]>emptyList());
            List<int[]> stateSets = new ArrayList<>();
            for (int i = 0; i < plain.getStateCount(); i++) {
                stateSets.add(plain.getStateSet(i));
            }
            return new StateListDrawableWrapper(context, states, stateSets);
        }
        return new DrawableSource(context) {
            @Override
            public void applyTo(Binder binder) {
                if (drawable != null) {
                    binder.cache(drawable);
                }
            }

            @Override
            public Drawable resolve(DrawableSource originalSource) {
                return drawable;
            }

            @Override
            public String getKey() {
                // This kind has no key, so DrawableSourceConverter.toJson gives null for it.
                return null;
            }
        };
    }
}
