package com.apptimize;

// Stand-in for the absent hook payload: its loader preparation has nothing to prepare without it.
final class LoaderSetup {
    private LoaderSetup() {}

    static void prepare(ConfigProvider configProvider) {
    }
}
