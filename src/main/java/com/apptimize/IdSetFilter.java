/*
 * Event filter that yields true when the event's id is in the given set. The set is kept by
 * reference, so later changes to it affect results, and hasEntries reports whether it is
 * non-empty.
 */
package com.apptimize;

import java.util.Set;

public class IdSetFilter extends AbstractFilter<Event, Boolean> {
    private final Set<Long> ids;

    public IdSetFilter(Set<Long> ids) {
        super(Event.class, false);
        this.ids = ids;
    }

    public boolean isEnabled() {
        return getResult().booleanValue();
    }

    public boolean hasEntries() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean evaluate(Event event) {
        return Boolean.valueOf(this.ids.contains(Long.valueOf(event.getId())));
    }
}
