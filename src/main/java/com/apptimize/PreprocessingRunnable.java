/*
 * Runs the first preprocessor in a ListenerQueue on a sync item, passing it a notify task that
 * StateSyncManager builds from the rest of the queue and the completion callback. When there is no
 * queue, the completion callback runs directly instead.
 */
package com.apptimize;

final class PreprocessingRunnable implements Runnable {
    final Runnable completionCallback;
    final SyncItem metaData;
    final ListenerQueue preprocessors;

    PreprocessingRunnable(final ListenerQueue preprocessors, final Runnable completionCallback, final SyncItem metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (preprocessors == null) {
            completionCallback.run();
            if (BuildFlags.mode == 0) {
                return;
            }
        }
        final Listener taskDispatcher = (Listener) preprocessors.getFirst();
        taskDispatcher.dispatch(metaData, StateSyncManager.createNotifyTask(metaData, preprocessors.getRest(), completionCallback));
    }
}
