/*
 * When run, submits a PropertiesApplyTask wrapping this object to the config provider's worker, so
 * the stored properties and context are used on that worker, not on the caller's thread.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class PropertiesInitializer implements Runnable {
    final Properties configurableProperties;
    final Context context;

    PropertiesInitializer(Properties properties, Context context) {
        this.configurableProperties = properties;
        this.context = context;
    }

    @Override
    public void run() {
        Apptimize.configProvider.getWorker().submit(new PropertiesApplyTask(this));
    }
}
