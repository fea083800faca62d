/*
 * A pass-through filter built with Event.class and null, whose evaluate returns each Event
 * unchanged.
 */
package com.apptimize;

class IdentityFilter extends AbstractFilter<Event, Event> {


    public IdentityFilter() {
        super(Event.class, null);
    }

    @Override
    protected Event evaluate(Event event) {
        return event;
    }
}
