package com.apptimize;

/**
 * The event the walk is in, or null outside events.
 */
class SourceAdapter extends IdentityFilter {
    Event get() {
        return getResult();
    }
}
