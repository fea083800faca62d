package com.apptimize;

final class PreprocessingRunnable implements Runnable {
    final Runnable completionCallback;
    final MetaInfo metaData;
    final Preprocessors preprocessors;

    PreprocessingRunnable(final Preprocessors _preprocessors, final Runnable _completionCallback, final MetaInfo _metaData) {
        preprocessors = _preprocessors;
        completionCallback = _completionCallback;
        metaData = _metaData;
    }

    @Override
    public void run() {
        if (preprocessors == null) {
            completionCallback.run();
            if (BuildFlags.mode == 0) {
                return;
            }
        }
        final TaskDispatcher taskDispatcher = (TaskDispatcher) preprocessors.getDispatcher();
        taskDispatcher.dispatch(metaData, StateSyncManager.createNotifyTask(metaData, preprocessors.getEntries(), completionCallback));
    }
}
