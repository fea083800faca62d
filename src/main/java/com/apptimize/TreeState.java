package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The visual changes at one point of the view tree: bundles whose path is matched so far, and the records of
// those fully matched here. The root holds the applied bundles and counts their generations.
class TreeState {
    private final List<ExperimentBundle> bundles = new ArrayList<>();
    private final List<Integer> matched = new ArrayList<>();
    private final List<ViewRecord> records = new ArrayList<>();
    private static final TreeState EMPTY = new TreeState(0);
    private int version;

    private TreeState(int version) {
        this.version = version;
    }

    static TreeState create() {
        return new TreeState(0);
    }

    static TreeState empty() {
        return EMPTY;
    }

    boolean isEmpty() {
        return bundles.isEmpty() && records.isEmpty();
    }

    synchronized Integer nextGeneration() {
        return ++version;
    }

    synchronized Integer getVersion() {
        return version;
    }

    // Replaces the root's bundles.
    synchronized void setStyles(List<ExperimentBundle> styles) {
        bundles.clear();
        matched.clear();
        for (ExperimentBundle bundle : styles) {
            add(bundle, 0);
        }
    }

    private void add(ExperimentBundle bundle, int count) {
        if (count == bundle.variants.size()) {
            records.addAll(bundle.sections);
        } else {
            bundles.add(bundle);
            matched.add(count);
        }
    }

    // The state one level down, at the given segment: a bundle goes on while its next segment matches.
    synchronized TreeState derive(PathSegment segment, Lookup lookup) {
        TreeState child = new TreeState(version);
        for (int i = 0; i < bundles.size(); i++) {
            ExperimentBundle bundle = bundles.get(i);
            int count = matched.get(i);
            if (bundle.variants.get(count).match(segment, lookup) >= 0) {
                child.add(bundle, count + 1);
            }
        }
        return child;
    }

    List<ViewRecord> getViewRecords() {
        return Collections.unmodifiableList(records);
    }

    List<BaseJsonRecord> getJsonRecords() {
        return recordsOf(BaseJsonRecord.class);
    }

    List<PropertyChange> getChanges() {
        return recordsOf(PropertyChange.class);
    }

    private <T extends ViewRecord> List<T> recordsOf(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ViewRecord record : records) {
            if (type.isInstance(record)) {
                result.add(type.cast(record));
            }
        }
        return result;
    }
}
