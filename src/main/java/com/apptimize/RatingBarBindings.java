/*
 * Registers reflective property bindings for RatingBar with a HookRegistry. Each binding joins a
 * property name, a property kind, a converter for values of that kind and an accessor that reaches
 * RatingBar through reflection with a given value type. The names come from the string table,
 * except in the color binding, which uses literal names. Three bindings use registerAndBind in one
 * step. The two float bindings call register and then attach with a second name and Integer.TYPE.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.widget.RatingBar;

public class RatingBarBindings {
    /**
     * Twelve entries, filled once when the class loads; bindRatingBar reads them by index.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[12];
        int index = 0;
        String str = "";
        int state = -1;
        decode:
        while (true) {
            char[] chars = str.toCharArray();
            int length = chars.length;
            // Each character is XORed with a key that repeats every 5 positions, so the same key
            // applies at positions 0, 5, 10 and so on.
            for (int pos = 0; length > pos; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 127;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 36;
                        break;
                    default:
                        key = 82;
                        break;
                }
                chars[pos] = (char) (((char) key) ^ chars[pos]);
            }
            str = new String(chars).intern();
            // The state variable moves index from 0 up to 11, one slot per pass; state 10 leaves
            // the loop, so each slot is written exactly once.
            switch (state) {
                case 0:
                    table[index] = str;
                    index = 2;
                    str = "";
                    state = 1;
                    break;
                case 1:
                    table[index] = str;
                    index = 3;
                    str = "";
                    state = 2;
                    break;
                case 2:
                    table[index] = str;
                    index = 4;
                    str = "";
                    state = 3;
                    break;
                case 3:
                    table[index] = str;
                    index = 5;
                    str = "";
                    state = 4;
                    break;
                case 4:
                    table[index] = str;
                    index = 6;
                    str = "";
                    state = 5;
                    break;
                case 5:
                    table[index] = str;
                    index = 7;
                    str = "";
                    state = 6;
                    break;
                case 6:
                    table[index] = str;
                    index = 8;
                    str = "";
                    state = 7;
                    break;
                case 7:
                    table[index] = str;
                    index = 9;
                    str = "";
                    state = 8;
                    break;
                case 8:
                    table[index] = str;
                    index = 10;
                    str = "";
                    state = 9;
                    break;
                case 9:
                    table[index] = str;
                    index = 11;
                    str = "";
                    state = 10;
                    break;
                case 10:
                    table[index] = str;
                    break decode;
                default:
                    table[index] = str;
                    index = 1;
                    str = "";
                    state = 0;
                    break;
            }
        }
        strings = table;
    }

    /**
     * The order of calls sets the order in which the bindings reach the registry.
     */
    public static void bindRatingBar(HookRegistry hookRegistry) {
        // Integer-valued numeric binding with an int accessor, registered and bound in one call.
        hookRegistry.registerAndBind(Binding.create(strings[1], PropertyKind.NUMERIC, new IntegerNumberConverter(), ReflectiveAccessor.create(RatingBar.class, Integer.TYPE, strings[8])));
        // Float-valued numeric binding; the object returned by register is then attached under a
        // different table name with Integer.TYPE, so it is linked through an int-typed signature
        // although its value is a float.
        hookRegistry.register(Binding.create(strings[10], PropertyKind.NUMERIC, new FloatNumberConverter(), ReflectiveAccessor.create(RatingBar.class, Float.TYPE, strings[2]))).attach(hookRegistry, strings[6], Integer.TYPE);
        // Same pattern as the previous binding, using a different pair of table names.
        hookRegistry.register(Binding.create(strings[7], PropertyKind.NUMERIC, new FloatNumberConverter(), ReflectiveAccessor.create(RatingBar.class, Float.TYPE, strings[9]))).attach(hookRegistry, strings[0], Integer.TYPE);
        // Boolean binding whose accessor gets three names instead of one; its converter comes from
        // Converters.forType for Boolean.
        hookRegistry.registerAndBind(Binding.create(strings[4], PropertyKind.BOOLEAN, Converters.forType(Boolean.class), ReflectiveAccessor.create(RatingBar.class, Boolean.TYPE, strings[11], strings[3], strings[5])));
        // Color binding, read and written as a ColorStateList through its own converter.
        hookRegistry.registerAndBind(Binding.create("progressTintList", PropertyKind.COLOR, new ColorStateListConverter(), ReflectiveAccessor.create(RatingBar.class, ColorStateList.class, "progressTintList")));
    }
}
