/*
 * Converts between RGB components and a single-color ColorStateList, so the generic color
 * converter can handle ColorStateList values.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ColorConverter<ColorStateList> {
    @Override
    protected ColorStateList fromRgb(int red, int green, int blue) {
        // Color.rgb sets alpha to 255, so values built here are always fully opaque.
        return ColorStateList.valueOf(Color.rgb(red, green, blue));
    }

    @Override
    protected int[] toRgbaArray(ColorStateList value) {
        boolean flag = ConverterState.flag;
        // Only the default color is read, so the other state colors of a multi-state list do not
        // appear in the result.
        int colorInt = value.getDefaultColor();
        int red = Color.red(colorInt);
        int green = Color.green(colorInt);
        int blue = Color.blue(colorInt);
        int alpha = Color.alpha(colorInt);

        // The order is red, green, blue, alpha; for example, opaque red 0xFFFF0000 gives {255, 0,
        // 0, 255}.
        int[] rgba = new int[]{red, green, blue, alpha};
        if (Logger.flag) {
            ConverterState.flag = !flag;
        }
        return rgba;
    }

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }
}
