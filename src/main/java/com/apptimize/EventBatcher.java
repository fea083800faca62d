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
    private ConfigProvider environment;
    private ScheduledFuture<?> scheduledTask;

    private EventBatcher(Storage storage, ConfigProvider environment) {
        this.storage = storage;
        this.environment = environment;
    }

    public static EventBatcher create(Storage storage, ConfigProvider environment, ScheduledExecutorService scheduler) {
        EventBatcher batcher = new EventBatcher(storage, environment);
        batcher.scheduledTask = scheduler.scheduleWithFixedDelay(
                new BatchFlushTask(environment, batcher), 2000, 2000, TimeUnit.MILLISECONDS);
        return batcher;
    }

    public void stopScheduler() {
        scheduledTask.cancel(false);
    }

    public void add(RequestEntry event) {
        environment.getWorker().checkRunning();
        pendingEvents.add(event);
    }

    public int size() {
        environment.getWorker().checkRunning();
        return pendingEvents.size();
    }

    public void flush() {
        environment.getWorker().checkRunning();
        if (!pendingEvents.isEmpty()) {
            EventSink eventSink = storage.getDatabase().getSink();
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
        environment.getWorker().checkRunning();
        if (!pendingEvents.isEmpty()) {
            eventSink.addAll(pendingEvents);
        }
    }

    public void clear() {
        environment.getWorker().checkRunning();
        pendingEvents.clear();
    }
}
