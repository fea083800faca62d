package com.apptimize;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// A buffer of generic BuildFlags items that can be flushed to a different storage location.
public class EventBatcher {
    private final List<BuildFlags> pendingEvents = new LinkedList<>();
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
                new FlushTask(environment, batcher), 2000, 2000, TimeUnit.MILLISECONDS);
        return batcher;
    }

    public void stopScheduler() {
        scheduledTask.cancel(false);
    }

    public void add(BuildFlags event) {
        environment.getThreadGuard().check();
        pendingEvents.add(event);
    }

    public int size() {
        environment.getThreadGuard().check();
        return pendingEvents.size();
    }

    public void flush() {
        environment.getThreadGuard().check();
        if (!pendingEvents.isEmpty()) {
            EventSink eventSink = storage.open().edit();
            try {
                eventSink.addAll(pendingEvents);
                eventSink.commit();
            } finally {
                eventSink.end();
            }
            pendingEvents.clear();
        }
    }

    public void flushTo(EventSink eventSink) {
        environment.getThreadGuard().check();
        if (!pendingEvents.isEmpty()) {
            eventSink.addAll(pendingEvents);
        }
    }

    public void clear() {
        environment.getThreadGuard().check();
        pendingEvents.clear();
    }
}
