package com.apptimize;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Reports the SDK's own errors: logs each one and sends it as an internal event through the
// experiment store. Reports made before the store exists wait for it.
class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();
    private static final String MESSAGE = "message";
    private static final String DETAIL = "detail";

    private ExperimentManager store;
    private final List<Map.Entry<String, Map<String, Object>>> pending = new ArrayList<>();

    void report(ErrorCode code) {
        report(code, Collections.<String, Object>emptyMap());
    }

    void report(ErrorCode code, Exception e) {
        report(code, new ExceptionParams(this, e));
    }

    void report(ErrorCode code, Map<String, ?> params) {
        send(code.name(), params);
    }

    // A named failure with a message and a described exception.
    void error(String name, String message, String detail) {
        Map<String, Object> params = new HashMap<>();
        params.put(MESSAGE, message);
        params.put(DETAIL, detail);
        send(name, params);
    }

    // A named note that is only logged.
    void log(String name, String message, String detail) {
        Logger.logInfoLocal(TAG, name + ": " + message + " " + detail);
    }

    void setExperimentStore(ExperimentManager store) {
        List<Map.Entry<String, Map<String, Object>>> waiting;
        synchronized (this) {
            this.store = store;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Map.Entry<String, Map<String, Object>> report : waiting) {
            forward(store, report.getKey(), report.getValue());
        }
    }

    private void send(String name, Map<String, ?> params) {
        Logger.logWarningLocal(TAG, name + " " + params);
        Map<String, Object> copy = new HashMap<String, Object>(params);
        ExperimentManager target;
        synchronized (this) {
            target = store;
            if (target == null) {
                pending.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(name, copy));
                return;
            }
        }
        forward(target, name, copy);
    }

    // Off the caller's thread, as reports are made while the stores hold their locks.
    private static void forward(final ExperimentManager store, final String name, final Map<String, Object> params) {
        ThreadPools.executor.execute(() -> SdkState.runGuarded(TAG,
                () -> store.trackEventWithType(name, EventSource.INTERNAL, params)));
    }
}
