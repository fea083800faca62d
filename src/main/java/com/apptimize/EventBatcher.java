/*
 * Buffers RequestEntry events in memory and moves them into a storage sink, either into the
 * database sink through flush() or into a sink the caller supplies through flushTo(). create()
 * schedules a BatchFlushTask every 2000 ms, and every accessor first calls the worker's
 * checkRunning().
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// A buffer of generic RequestEntry items that can be flushed to a different storage location.
public class EventBatcher {
    private final List<RequestEntry> pendingEvents = new LinkedList<>();
    private final Storage storage;
    private ConfigProvider configProvider;
    private ScheduledFuture<?> scheduledTask;

    private EventBatcher(Storage storage, ConfigProvider configProvider) {
        this.storage = storage;
        this.configProvider = configProvider;
    }

    public static EventBatcher create(Storage storage, ConfigProvider configProvider, ScheduledExecutorService scheduler) {
        EventBatcher batcher = new EventBatcher(storage, configProvider);
        // Fixed delay: the first run comes 2000 ms after creation, and each later run 2000 ms
        // after the previous one finishes.
        batcher.scheduledTask = scheduler.scheduleWithFixedDelay(
                new BatchFlushTask(configProvider, batcher), 2000, 2000, TimeUnit.MILLISECONDS);
        return batcher;
    }

    public void stopScheduler() {
        // Passing false lets a flush already in progress finish; only future runs are cancelled.
        scheduledTask.cancel(false);
    }

    public void add(RequestEntry event) {
        configProvider.getWorker().checkRunning();
        pendingEvents.add(event);
    }

    public int size() {
        configProvider.getWorker().checkRunning();
        return pendingEvents.size();
    }

    public void flush() {
        configProvider.getWorker().checkRunning();
        if (!pendingEvents.isEmpty()) {
            EventSink eventSink = storage.getDatabase().getSink();
            // close() runs even when writing fails; the buffer is cleared only after
            // markSuccessful, so on an exception the events stay buffered for the next flush.
            try {
                eventSink.addAll(pendingEvents);
                eventSink.markSuccessful();
            } finally {
                eventSink.close();
            }
            pendingEvents.clear();
        }
    }

    public void flushTo(EventSink eventSink) {
        configProvider.getWorker().checkRunning();
        if (!pendingEvents.isEmpty()) {
            // The caller owns this sink, so it is neither marked nor closed, and the buffer is
            // kept; clear() must follow if these events should not be written again.
            eventSink.addAll(pendingEvents);
        }
    }

    public void clear() {
        configProvider.getWorker().checkRunning();
        pendingEvents.clear();
    }
}
