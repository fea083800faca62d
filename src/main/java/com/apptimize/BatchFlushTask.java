package com.apptimize;

/** Periodically moves the batched requests into storage while the SDK's worker runs. */
class BatchFlushTask implements Runnable {
    final ConfigProvider environment;
    final EventBatcher batcher;

    BatchFlushTask(ConfigProvider environment, EventBatcher batcher) {
        this.environment = environment;
        this.batcher = batcher;
    }

    @Override
    public void run() {
        // Guarded: an exception would cancel the periodic schedule.
        SdkState.runGuarded(EventBatcher.class.getSimpleName(), () -> {
            if (environment.getWorker().isRunning()) {
                batcher.flush();
            }
        });
    }
}
