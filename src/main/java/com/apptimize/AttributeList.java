package com.apptimize;

import java.util.List;

/**
 * The named entries of an AttributeSet.
 */
class AttributeList {
    private final List<AttributeEntry> entries;

    AttributeList(List<AttributeEntry> entries) {
        this.entries = entries;
    }

    List<AttributeEntry> getEntries() {
        return entries;
    }
}
