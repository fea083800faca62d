package com.apptimize;

/** Periodically moves the batched requests into storage while the SDK's worker runs. */
class BatchFlushTask implements Runnable {
    final ConfigProvider configProvider;
    final EventBatcher batcher;

    BatchFlushTask(ConfigProvider configProvider, EventBatcher batcher) {
        this.configProvider = configProvider;
        this.batcher = batcher;
    }

    @Override
    public void run() {
        // Guarded: an exception would cancel the periodic schedule.
        SdkState.runGuarded(EventBatcher.class.getSimpleName(), () -> {
            if (configProvider.getWorker().isRunning()) {
                batcher.flush();
            }
        });
    }
}
