/*
 * Wraps one parsed list of bundles in a nested Section; ResultValue builds one holder for each
 * inner array of a list value.
 */
package com.apptimize;

import java.util.List;

/**
 * One section of a list result value.
 */
class SectionHolder {
    final Section section;

    SectionHolder(List<ExperimentBundle> bundles) {
        this.section = new Section(bundles);
    }

    static final class Section {
        final List<ExperimentBundle> bundles;

        Section(List<ExperimentBundle> bundles) {
            this.bundles = bundles;
        }
    }
}
