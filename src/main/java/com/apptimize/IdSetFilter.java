package com.apptimize;

import java.util.Set;

public class IdSetFilter extends AbstractFilter<Event2, Boolean> {
    private final Set<Long> ids;

    public IdSetFilter(Set<Long> set) {
        super(Event2.class, false);
        this.ids = set;
    }

    public boolean isEnabled() {
        return ((Boolean) getResult()).booleanValue();
    }

    public boolean hasEntries() {
        IdSetFilter idSetFilter = this;
        return !idSetFilter.ids.isEmpty();
    }

    @Override
    protected Boolean evaluate(Event2 event2) {
        return Boolean.valueOf(this.ids.contains(Long.valueOf(event2.getId())));
    }
}
