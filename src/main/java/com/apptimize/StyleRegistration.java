package com.apptimize;

import java.util.List;

// The bundles of one generation, waiting to be applied to a tracker's views.
class StyleRegistration {
    final ViewTracker tracker;
    final Integer styleVersion;
    final List<ExperimentBundle> styles;

    StyleRegistration(ViewTracker tracker, Integer styleVersion, List<ExperimentBundle> styles) {
        this.tracker = tracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }
}
