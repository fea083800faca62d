package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of merging a config: the values this client gets, the experiment of each value and the active bundles.
 */
class PendingState {
    private final StateSnapshot state;
    private final Map<String, PageEntry> variables;
    private final Map<String, PageEntry> allVariables;
    private final Map<String, Long> experimentIds;
    private final Set<Long> keyIds;
    private final Set<String> keyNames;
    private final List<ExperimentBundle> activeTests;

    PendingState(StateSnapshot state, Map<String, PageEntry> assigned, Map<String, PageEntry> overrides,
                 Map<String, Long> experimentIds, Set<Long> keyIds, Set<String> keyNames,
                 List<ExperimentBundle> activeTests) {
        this.state = state;
        this.variables = Collections.unmodifiableMap(assigned);
        Map<String, PageEntry> all = new HashMap<String, PageEntry>(overrides);
        all.putAll(assigned);
        this.allVariables = Collections.unmodifiableMap(all);
        this.experimentIds = Collections.unmodifiableMap(experimentIds);
        this.keyIds = Collections.unmodifiableSet(keyIds);
        this.keyNames = Collections.unmodifiableSet(keyNames);
        this.activeTests = Collections.unmodifiableList(activeTests);
    }

    StateSnapshot getState() {
        return state;
    }

    /** Values of the experiments this client is enrolled in, by name. */
    Map<String, PageEntry> getVariables() {
        return variables;
    }

    /** Enrolled values plus the override values, by name. */
    Map<String, PageEntry> getAllVariables() {
        return allVariables;
    }

    /** The experiment id behind each value name. */
    Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    Set<Long> getKeyIds() {
        return keyIds;
    }

    Set<String> getKeyNames() {
        return keyNames;
    }

    List<ExperimentBundle> getActiveTests() {
        return activeTests;
    }
}
