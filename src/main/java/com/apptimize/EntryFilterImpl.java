package com.apptimize;

import java.util.Map;

/**
 * Keeps the entries whose key carries the prefix of one of the attribute kinds.
 */
class EntryFilterImpl implements EntryFilter {
    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        for (PropertyKey kind : PropertyKey.values()) {
            if (kind.getUnqualifiedKey(entry.getKey()) != null) {
                return true;
            }
        }
        return false;
    }
}
