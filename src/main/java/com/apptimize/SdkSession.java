package com.apptimize;

/**
 * Applies the settings properties that a new config carries to the device info before the config is merged.
 */
class SdkSession implements Listener {
    static boolean flag;

    private final DeviceInfo deviceInfo;

    SdkSession(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void dispatch(SyncItem item, Runnable next) {
        if (item instanceof ConfigEvent) {
            SettingsBuilder settings = SettingsBuilder.defaults();
            ((ConfigEvent) item).accept(new ParametersForwarder(this, settings));
            deviceInfo.apply(settings.build());
        }
        next.run();
    }
}
