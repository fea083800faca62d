package com.apptimize;

import java.util.List;

/**
 * First step of the assignment pass: lets the walk into active events only, and collects their conditions
 * when given a list.
 */
class ConditionCollector extends BaseVisitor {
    AccessPolicy accessPolicy;
    IdSetFilter idFilter;
    Tracker tracker;
    private final List<Condition> conditions;

    ConditionCollector(List<Condition> conditions) {
        this.conditions = conditions;
    }

    @Override
    public boolean onEventStart(Event event) {
        if (!tracker.isActive()) {
            Logger.logVerbose(StateSyncManager.TAG, "Skipped " + event.getKey()
                    + (idFilter.hasEntries() ? ": not forced" : ": not targeted"));
            return false;
        }
        if (conditions != null) {
            if (event.getAllOf() != null) {
                conditions.addAll(event.getAllOf());
            }
            if (event.getAnyOf() != null) {
                conditions.addAll(event.getAnyOf());
            }
        }
        return true;
    }
}
