package com.apptimize;

/**
 * Tells, for the item a config walk is in, whether the environment lets it take part: an event when its
 * experiment's flag is on, all its all-of conditions and one of its any-of conditions hold (an absent list
 * holds), a record when all its conditions hold.
 */
class AccessPolicy extends BaseVisitor {
    private final Environment environment;
    private boolean pageAllowed;
    private boolean recordAllowed;

    AccessPolicy(Environment environment) {
        this.environment = environment;
    }

    @Override
    public boolean onEventStart(Event event) {
        pageAllowed = environment.isAssigned(event.getId())
                && StateSyncManager.allConditionsMet(event.getAllOf(), environment)
                && (event.getAnyOf() == null || StateSyncManager.anyConditionMet(event.getAnyOf(), environment));
        recordAllowed = false;
        return true;
    }

    @Override
    public boolean validateRecord(RecordContext record) {
        recordAllowed = StateSyncManager.allConditionsMet(record.getConditions(), environment);
        pageAllowed = false;
        return true;
    }

    boolean isPageAllowed() {
        return pageAllowed;
    }

    boolean isRecordAllowed() {
        return recordAllowed;
    }

    boolean isAllowed() {
        return pageAllowed || recordAllowed;
    }
}
