package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

// Hosts the visual changes of pages: the app's resources, the bundles waiting to be applied, and the dashboard's
// screenshot reporter, told of each resource stored. As a step of config syncs it lets each config through.
class PageHost extends BasicMethodReplacer {
    final Context context;
    final Counters counters;
    final ThreadPoolExecutor executor;
    final ViewRegistry viewRegistry;
    final ConfigProvider configProvider;
    private volatile ScreenshotReporter reporter;

    PageHost(Context context, Counters counters, ThreadPoolExecutor executor, ViewRegistry viewRegistry, ConfigProvider configProvider) {
        this.context = context;
        this.counters = counters;
        this.executor = executor;
        this.viewRegistry = viewRegistry;
        this.configProvider = configProvider;
    }

    Resources getResources() {
        return context.getResources();
    }

    void setReporter(ScreenshotReporter reporter) {
        this.reporter = reporter;
    }

    // The bundles are applied once the work queued before them on the pool (their downloads) is done.
    void apply(List<ExperimentBundle> bundles, ApplyCallback callback) {
        executor.execute(callback);
    }

    void onStored(URI uri) {
        ScreenshotReporter current = reporter;
        if (current != null) {
            current.processUri(uri);
        }
    }
}
