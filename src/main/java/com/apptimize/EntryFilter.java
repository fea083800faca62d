package com.apptimize;

import java.util.Map;

/**
 * Chooses the PropertyBag entries that a filtered copy keeps.
 */
interface EntryFilter {
    boolean accept(Map.Entry<String, Object> entry);
}
