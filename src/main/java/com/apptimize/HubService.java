package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Multiprocess mode: hands the main process's hub to the app's other processes, which bind to it
// (declared in the library's manifest, so it runs in the app's main process).
public class HubService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return Apptimize.configProvider.getWorker().getHubBinder();
    }
}
