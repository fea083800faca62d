package com.apptimize;

// A callback told when something starts and stops.
public abstract class AbstractCallback {
    public abstract void onStart();

    public abstract void onStop();
}
