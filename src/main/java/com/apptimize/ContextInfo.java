package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

// The process context of the SDK: whether this process holds the shared SDK state (always in
// single-process mode, only the main process in multiprocess mode), the worker that runs SDK
// tasks, and the replication of state calls to the other processes through the hub.
class ContextInfo {
    // Opaque flags; stay false.
    static boolean flag;
    static boolean debug;

    private static final String TAG = ContextInfo.class.getSimpleName();
    // Keys of a replicated call in a message's data.
    private static final String PID = "pid";
    private static final String KEY = "key";
    private static final String METHOD = "method";
    private static final String CHECKSUM = "checksum";
    private static final String ARGS = "args";

    private final ConfigProvider provider;
    private final Map<String, EventDispatcher> dispatchers = new HashMap<>();
    private final List<Message> deferred = new ArrayList<>();
    private volatile boolean enabled;
    private volatile boolean mainProcess = true;
    private MessengerHub hub;
    private volatile Handler hubThread;

    ContextInfo(ConfigProvider provider) {
        this.provider = provider;
    }

    // Multiprocess mode: the main process hosts the hub that the other processes talk to.
    synchronized void init(Context context) {
        enabled = true;
        mainProcess = DeviceUtils.isMainProcess(context);
        if (mainProcess && hub == null) {
            hub = new MessengerHub(this, context.getApplicationContext(), provider.getErrorReporter());
            hubThread = new Handler(LooperProvider.getInstance().looper());
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    // Whether this process holds the shared SDK state.
    boolean isRunning() {
        return !enabled || mainProcess;
    }

    void checkThread() {
        if (!isRunning()) {
            throw new IllegalStateException("SDK state is held by the main process");
        }
    }

    void submit(Runnable task) {
        submit(ThreadPools.executor, task);
    }

    void submit(Executor pool, final Runnable task) {
        pool.execute(() -> SdkState.runGuarded(TAG, task));
    }

    synchronized void register(String name, EventDispatcher dispatcher) {
        dispatchers.put(name, dispatcher);
    }

    synchronized EventDispatcher getDispatcher(String name) {
        return dispatchers.get(name);
    }

    // A process other than the main one does not send back the calls replayed from the hub.
    boolean filtersNestedCalls() {
        return !mainProcess;
    }

    void dispatch(String name, String method, long checksum, Object[] params) {
        final Message call = call(name, method, checksum, params);
        toHub(() -> hub.broadcastAndCache(call));
    }

    void dispatchDeferred(String name, String method, long checksum, Object[] params) {
        if (replicates()) {
            synchronized (this) {
                deferred.add(call(name, method, checksum, params));
            }
        }
    }

    void flush() {
        List<Message> calls;
        synchronized (this) {
            calls = new ArrayList<>(deferred);
            deferred.clear();
        }
        for (final Message call : calls) {
            toHub(() -> hub.broadcastAndCache(call));
        }
    }

    void dispatchTime(final String name, final long checksum) {
        toHub(() -> hub.broadcastEvent(name, checksum));
    }

    // A call that another process made on shared state, relayed by the hub: make it here too.
    void onHubMessage(Message message) {
        Bundle data = message.getData();
        EventDispatcher dispatcher = getDispatcher(data.getString(KEY));
        if (message.what == 2 && dispatcher != null && data.getInt(PID) != Process.myPid()) {
            dispatcher.invokeTimed(data.getString(METHOD), (Object[]) data.getSerializable(ARGS));
        }
    }

    // No replication while this thread starts the SDK: every process loads its own state then.
    private boolean replicates() {
        return hubThread != null && !provider.isInitializing();
    }

    private void toHub(final Runnable action) {
        if (replicates()) {
            hubThread.post(() -> SdkState.runGuarded(TAG, action));
        }
    }

    private static Message call(String name, String method, long checksum, Object[] params) {
        Bundle data = new Bundle();
        data.putInt(PID, Process.myPid());
        data.putString(KEY, name);
        data.putString(METHOD, method);
        data.putLong(CHECKSUM, checksum);
        data.putSerializable(ARGS, params);
        Message message = Message.obtain();
        message.setData(data);
        return message;
    }
}
