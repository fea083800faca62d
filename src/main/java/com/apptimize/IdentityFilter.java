package com.apptimize;

class IdentityFilter extends AbstractFilter<Event2, Event2> {


    public IdentityFilter() {
        super(Event2.class, null);
    }

    @Override
    protected Event2 evaluate(Event2 event) {
        return event;
    }
}
