/*
 * Visitor that appends every started event and every validated record to the variants list and
 * returns true from both; the list is the caller's own, so the caller sees each addition.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends BaseVisitor {
    final VariantRepository owner;
    final List variants;

    VariantCollector(VariantRepository owner, List variants) {
        this.owner = owner;
        this.variants = variants;
    }

    @Override
    public boolean onEventStart(Event event) {
        variants.add(event);
        return true;
    }

    @Override
    public boolean validateRecord(RecordContext record) {
        variants.add(record);
        return true;
    }
}
