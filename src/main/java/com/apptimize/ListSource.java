package com.apptimize;

import java.util.List;

/**
 * A result value made of sections of visual-change bundles.
 */
class ListSource extends ResultValue {
    private final List<SectionHolder> sections;

    ListSource(long id, List<SectionHolder> sections) {
        super(id);
        this.sections = sections;
    }

    List<SectionHolder> getSections() {
        return sections;
    }
}
