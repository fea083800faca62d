package com.apptimize;

/**
 * Says whether the item a walk is in is active: with forced ids only those, otherwise what targeting lets
 * through. An update follows the event it belongs to, whose id the list sink keeps.
 */
class Tracker extends BaseVisitor {
    ListSink listSink;
    AccessPolicy accessPolicy;
    IdSetFilter idFilter;
    private Update update;

    @Override
    public boolean onEventStart(Event event) {
        update = null;
        if (isActive()) {
            listSink.add(event.getId());
        }
        return true;
    }

    @Override
    public boolean validateRecord(RecordContext record) {
        update = null;
        return true;
    }

    @Override
    public boolean visitUpdate(Update update) {
        this.update = update;
        return true;
    }

    boolean isActive() {
        if (update != null) {
            return listSink.contains(update.getId());
        }
        return idFilter.hasEntries() ? idFilter.isEnabled() : accessPolicy.isAllowed();
    }
}
