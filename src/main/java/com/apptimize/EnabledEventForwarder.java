/*
 * Visitor that copies each visited update's property into a SettingsBuilder, but only while the
 * tracker reports active; visitUpdate always returns true.
 */
package com.apptimize;

class EnabledEventForwarder extends BaseVisitor {
    private final SettingsBuilder settings;
    Tracker tracker;

    public EnabledEventForwarder(SettingsBuilder settings) {
        this.settings = settings;
    }

    @Override
    public boolean visitUpdate(Update update) {
        // tracker must be set through assignTracker before any update is visited, because it is
        // dereferenced here without a null check.
        if (this.tracker.isActive()) {
            this.settings.withProperty(update.getProperty());
        }
        return true;
    }

    // Static setter for the private tracker
    static Tracker assignTracker(EnabledEventForwarder forwarder, Tracker tracker) {
        forwarder.tracker = tracker;
        return tracker;
    }
}
