/*
 * Holds the options an app passes to setup, each changed through a setter that returns this so
 * calls can be chained. Apptimize.setup uses a fresh instance when the app passes null, so these
 * field defaults are what apply then. Apptimize.applyOptions reads the log level, the
 * visual-changes flag and the importing flag when the options come from startup.
 */
package com.apptimize;

import android.util.Log;

/**
 * Options an app passes to {@link Apptimize#setup}.
 */
public class ApptimizeOptions {
    /**
     * Each level carries the android.util.Log priority of the same name, which getTag returns.
     */
    public enum LogLevel {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR);

        private final int tag;

        LogLevel(int tag) {
            this.tag = tag;
        }

        public int getTag() {
            return tag;
        }
    }

    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    /**
     * Exporting, importing and visual changes start on; developer mode stays enabled and
     * multiprocess mode and explicit enabling stay off until their setters change them.
     */
    private boolean thirdPartyEventExportingEnabled = true;
    private boolean thirdPartyEventImportingEnabled = true;
    private boolean visualChangesEnabled = true;
    /**
     * WARNING applies unless setLogLevel changes it; a null passed to setLogLevel is stored as
     * given.
     */
    private LogLevel logLevel = LogLevel.WARNING;
    /**
     * Stays null until setDeviceName is called.
     */
    private String deviceName;

    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) {
        developerModeDisabled = disabled;
        return this;
    }

    public ApptimizeOptions setMultiprocessModeEnabled(boolean enabled) {
        multiprocessModeEnabled = enabled;
        return this;
    }

    /**
     * When true, visual changes apply only in activities marked with ApptimizeExplicitlyEnabled.
     */
    public ApptimizeOptions setExplicitEnablingRequired(boolean required) {
        explicitEnablingRequired = required;
        return this;
    }

    public ApptimizeOptions setThirdPartyEventExportingEnabled(boolean enabled) {
        thirdPartyEventExportingEnabled = enabled;
        return this;
    }

    public ApptimizeOptions setThirdPartyEventImportingEnabled(boolean enabled) {
        thirdPartyEventImportingEnabled = enabled;
        return this;
    }

    public ApptimizeOptions setVisualChangesEnabled(boolean enabled) {
        visualChangesEnabled = enabled;
        return this;
    }

    public ApptimizeOptions setLogLevel(LogLevel level) {
        logLevel = level;
        return this;
    }

    public ApptimizeOptions setDeviceName(String name) {
        deviceName = name;
        return this;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public boolean isThirdPartyEventExportingEnabled() {
        return thirdPartyEventExportingEnabled;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }

    public boolean isVisualChangesEnabled() {
        return visualChangesEnabled;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
