/*
 * Under the SDK's global lock, the owner's properties are validated and copied into the running
 * core's properties; with no core, nothing happens.
 */
package com.apptimize;

/**
 * Applies configurable properties to the running SDK: every part reads the core's properties.
 */
final class PropertiesApplyTask implements Runnable {
    final PropertiesInitializer owner;

    PropertiesApplyTask(PropertiesInitializer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            if (Apptimize.core == null) {
                return;
            }
            try {
                // Validation runs before the copy, so a LookupException leaves the core's
                // properties unchanged. The error is logged with forced logging and is not
                // rethrown.
                ApptimizeCore.validateProperties(owner.configurableProperties);
                Apptimize.core.getProperties().putAll(owner.configurableProperties);
            } catch (LookupException e) {
                Logger.logErrorForced(Apptimize.logTag, e.getMessage(), e);
            }
        }
    }
}
