package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A DrawableSource interface for a BitmapDrawable
 * The only amendment this drawable can accept is to be
 * replaced by another BitmapDrawable
 *
 */
public class BitmapDrawableHolder extends DrawableSource {

    private BitmapDrawable bitmapDrawable;

    private static final String KEY = conceal("");

    /**
     * Wraps a bitmapDrawable
     *
     * @param bitmapDrawable
     */
    public BitmapDrawableHolder(ApptimizeContext context, BitmapDrawable bitmapDrawable) {
        super(context);
        this.bitmapDrawable = bitmapDrawable;
    }

    /**
     * Returns the originally wrapped BitmapDrawable
     *
     * @return
     */
    public BitmapDrawable getBitmapDrawable() {
        return bitmapDrawable;
    }

    /**
     * @inheritDoc
     *
     * @param binder
     */
    @Override
    public void applyTo(Binder binder) {
        binder.cache(bitmapDrawable);
    }

    /**
     * @inheritDoc
     *
     * @param originalSource
     * @return
     */
    @Override
    public Drawable resolve(DrawableSource originalSource) {
        return getBitmapDrawable();
    }

    @Override
    public String getKey() {
        return KEY;
    }

    private static String conceal(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((int) chars[i] ^ (int) ("\u0017Adox".charAt(i % 5)));
        }
        return new String(chars).intern();
    }
}
