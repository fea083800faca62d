package com.apptimize;

import java.util.Locale;

/**
 * Where a tracked event comes from.
 */
public enum EventSource {
    CUSTOM, INTERNAL, SYSTEM, SCREEN, PAGE;

    /** Prefix of the metric name; custom events keep their plain name. */
    String getV3Prefix() {
        return this == CUSTOM ? "" : name().toLowerCase(Locale.ROOT) + ".";
    }
}
