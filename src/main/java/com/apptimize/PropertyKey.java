package com.apptimize;

import java.util.Locale;

/**
 * Kinds of attributes; each keeps its keys under its own prefix in a PropertyBag.
 */
public enum PropertyKey {
    USER, DEVICE, PROPERTIES, INTERNAL, ATTRIBUTES, DEFAULT;

    private final String prefix = name().toLowerCase(Locale.ROOT) + ".";

    String getPrefix() {
        return prefix;
    }

    /** @return the key without this prefix, or null if the key has another prefix */
    String getUnqualifiedKey(String qualifiedKey) {
        return qualifiedKey.startsWith(prefix) ? qualifiedKey.substring(prefix.length()) : null;
    }
}
