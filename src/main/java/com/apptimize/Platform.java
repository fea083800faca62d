package com.apptimize;

import android.os.Build;

class Platform {
    // The OS and device part of the client header
    static String describe() {
        return "Android " + Build.VERSION.RELEASE + "; " + DeviceUtils.getDeviceModelName();
    }
}
