/*
 * Tests at construction whether a class named in its string table can be loaded. It logs a debug
 * line when the class loads and reports ErrorCode.LIBRARY_MISSING through the config's error
 * reporter when it does not. A separate static check asks ReflectionUtil whether a view carries a
 * tag named in the same table. The three-entry table is filled during class initialization, before
 * any constructor or static method can run.
 */
package com.apptimize;

import android.view.View;

/**
 * Checks on construction whether a required class can be loaded and reports when it is missing.
 */
public class LibraryPresence {
    /**
     * Index 0 is passed to ReflectionUtil.hasTag, index 1 is the logged message, and index 2 is
     * the class name loaded.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // The default case stores index 0, case 0 stores index 1, and case 1 stores index 2 and
        // assigns the array to strings.
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextState = -1;
        decode: while (true) {
            int state = nextState;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int remaining = length;
            char[] buffer = chars;
            int ready;
            if (length <= 1 && length != 0) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int slot = position;
                    while (true) {
                        char c = work[slot];
                        int key;
                        // Keys rotate by position % 5, repeating every five characters.
                        switch (position % 5) {
                            case 0:
                                key = 107;
                                break;
                            case 1:
                                key = 21;
                                break;
                            case 2:
                                key = 39;
                                break;
                            case 3:
                                key = 1;
                                break;
                            default:
                                key = 30;
                                break;
                        }
                        work[slot] = (char) (c ^ key);
                        position++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        slot = remaining;
                    }
                    ready = 1;
                    continue;
                }
                if ((remaining = remaining) <= position) {
                    String value = new String(buffer).intern();
                    int copy = remaining;
                    switch (state) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextState = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }

    private static void checkClassPresent(ConfigProvider config) {
        try {
            // Class.forName also initializes the class when it is found. Only
            // ClassNotFoundException is caught, so an error raised by that class's initializer
            // propagates out of the constructor.
            Class.forName(strings[2]);
            Logger.logDebug(tag, strings[1]);
        } catch (ClassNotFoundException e) {
            // A missing class does not make the constructor fail; it is only reported.
            config.getErrorReporter().report(ErrorCode.LIBRARY_MISSING);
        }
    }

    public LibraryPresence(ConfigProvider config) {
        checkClassPresent(config);
    }

    public static boolean isMarked(View view) {
        return ReflectionUtil.hasTag(view, strings[0]);
    }

    /**
     * Initialized after the table block in textual order, but read only by checkClassPresent
     * during construction, after class initialization has finished.
     */
    private static final String tag = LibraryPresence.class.getSimpleName();
}
