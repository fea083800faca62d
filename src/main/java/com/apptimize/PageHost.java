package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

// Hosts the visual changes of pages: the app's resources, the bundles waiting to be applied, and the dashboard's
// screenshot reporter, told of each resource stored. As a step of config syncs it lets each config through.
// Resources are downloaded for the changes being applied and kept in memory, none persisted.
class PageHost extends BasicMethodReplacer implements ResourceLoader.Source, ResourceLoader.Policy {
    final Context context;
    final ThreadPoolExecutor executor;
    final ViewRegistry viewRegistry;
    private volatile ScreenshotReporter reporter;
    final FileCache cache;
    private final ResourceLatchTracker downloads;

    PageHost(Context context, Counters counters, ThreadPoolExecutor executor, ViewRegistry viewRegistry, ConfigProvider configProvider) {
        this.context = context;
        this.executor = executor;
        this.viewRegistry = viewRegistry;
        ResourceLoader.EventLog log = (message, tag, args) ->
                Logger.logDebug(ResourceLoader.TAG, message + tag + Arrays.toString(args));
        this.cache = new FileCache(context);
        this.downloads = new ResourceLatchTracker(new ResourceLoader(this, log, log, cache, this, null), null);
    }

    Resources getResources() {
        return context.getResources();
    }

    void setReporter(ScreenshotReporter reporter) {
        this.reporter = reporter;
    }

    // The bundles are applied once the resources their drawable changes name are downloaded, on the pool.
    void apply(List<ExperimentBundle> bundles, final ApplyCallback callback) {
        final List<URI> resources = new ArrayList<>();
        for (ViewRecord record : ExperimentBundle.collectSections(bundles)) {
            PropertyChange change = record instanceof PropertyChange ? (PropertyChange) record : null;
            if (change != null && DrawableRegistry.isRegistered(change.getProperty())) {
                try {
                    final URI uri = new URI(String.valueOf(change.getValue()));
                    resources.add(uri);
                    executor.execute(() -> download(uri));
                } catch (URISyntaxException e) {
                    Logger.logWarning(ResourceLoader.TAG, "Could not fetch " + record, e);
                }
            }
        }
        executor.execute(() -> {
            for (URI uri : resources) {
                downloads.awaitDownload(uri);
            }
            callback.run();
        });
    }

    private void download(URI uri) {
        try {
            // No network traffic while the SDK is offline.
            if (!viewRegistry.isDisabled()) {
                downloads.storeResponse(uri, IoUtils.readFully(uri.toURL().openStream()));
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.logWarning(ResourceLoader.TAG, "Could not fetch " + uri, e);
        } finally {
            downloads.completeDownload(uri);
        }
    }

    void onStored(URI uri) {
        ScreenshotReporter current = reporter;
        if (current != null) {
            current.processUri(uri);
        }
    }

    @Override
    public ResourceLoader.Policy getConfig() {
        return this;
    }

    @Override
    public boolean isPersistenceEnabled() {
        return false;
    }

    @Override
    public boolean shouldCacheAll() {
        return true;
    }
}
