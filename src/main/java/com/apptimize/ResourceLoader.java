package com.apptimize;

// The downloads of resources that visual changes use: their caching policy, logs, disk cache and the host told
// of each stored resource (ResourceLatchTracker waits on them).
class ResourceLoader {
    static boolean flag;
    static final String TAG = ResourceLoader.class.getSimpleName();

    interface Source {
        Policy getConfig();
    }

    interface Policy {
        boolean isPersistenceEnabled();

        boolean shouldCacheAll();
    }

    interface EventLog {
        void log(String message, String tag, Object... args);
    }

    interface Session {
        boolean isActive();
    }

    final Source configSource;
    final EventLog debugLog;
    final EventLog eventLog;
    final FileCache cache;
    final PageHost downloadListener;
    final Session session;

    ResourceLoader(Source configSource, EventLog debugLog, EventLog eventLog, FileCache cache, PageHost downloadListener, Session session) {
        this.configSource = configSource;
        this.debugLog = debugLog;
        this.eventLog = eventLog;
        this.cache = cache;
        this.downloadListener = downloadListener;
        this.session = session;
    }

    String getLogTag() {
        return TAG;
    }
}
