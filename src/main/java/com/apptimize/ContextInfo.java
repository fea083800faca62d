package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

// The process context of the SDK: whether this process holds the shared SDK state (always in
// single-process mode, only the main process in multiprocess mode), the worker that runs SDK
// tasks, and the replication of state calls to the other processes through the hub.
class ContextInfo implements ServiceConnection {
    // Opaque flags; stay false.
    static boolean flag;
    static boolean debug;

    private static final String TAG = ContextInfo.class.getSimpleName();
    // Keys of a replicated call in a message's data: the hub's slots for them.
    private static final String PID = MessengerHub.strings[0];
    private static final String KEY = MessengerHub.strings[4];
    private static final String METHOD = MessengerHub.strings[5];
    private static final String CHECKSUM = MessengerHub.strings[1];
    private static final String ARGS = MessengerHub.strings[2];

    private final ConfigProvider provider;
    private final Map<String, EventDispatcher> dispatchers = new HashMap<>();
    private final List<Message> deferred = new ArrayList<>();
    private volatile boolean enabled;
    private volatile boolean mainProcess = true;
    private MessengerHub hub;
    private volatile Handler hubThread;
    // Another process's line to the hub, once HubService is bound.
    private volatile Messenger hubMessenger;

    ContextInfo(ConfigProvider provider) {
        this.provider = provider;
    }

    // Multiprocess mode: the main process hosts the hub that the other processes bind to through HubService.
    synchronized void init(Context context) {
        enabled = true;
        mainProcess = DeviceUtils.isMainProcess(context);
        if (mainProcess && hub == null) {
            hub = new MessengerHub(this, context.getApplicationContext(), provider.getErrorReporter());
            hubThread = new Handler(LooperProvider.getInstance().looper());
        } else if (!mainProcess) {
            context.getApplicationContext().bindService(new Intent(context, HubService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    // The hub's binder that HubService hands out; null where no hub runs.
    synchronized IBinder getHubBinder() {
        return hub != null ? hub.getMessenger().getBinder() : null;
    }

    // Registers with the hub; its replies and the calls it relays run here.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Message register = Message.obtain();
        register.what = 1;
        register.replyTo = new Messenger(new Handler(LooperProvider.getInstance().looper(), message -> {
            SdkState.runGuarded(TAG, new HubMessageRunnable(this, message));
            return true;
        }));
        register.getData().putInt(MessengerHub.strings[13], Process.myPid());
        hubMessenger = new Messenger(binder);
        MessengerHub.sendWithRetry(hubMessenger, register);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        hubMessenger = null;
    }

    boolean isEnabled() {
        return enabled;
    }

    // Whether this process holds the shared SDK state.
    boolean isRunning() {
        return !enabled || mainProcess;
    }

    void checkRunning() {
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
        toHub(call, () -> hub.broadcastAndCache(call));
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
            toHub(call, () -> hub.broadcastAndCache(call));
        }
    }

    void dispatchTime(final String name, final long checksum) {
        toHub(null, () -> hub.broadcastEvent(name, checksum));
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
        return (hubThread != null || hubMessenger != null) && !provider.isInitializing();
    }

    // The main process runs the action on the hub's thread; another process sends the call to the hub.
    private void toHub(Message call, final Runnable action) {
        Messenger messenger = hubMessenger;
        if (hubThread != null && replicates()) {
            hubThread.post(() -> SdkState.runGuarded(TAG, action));
        } else if (messenger != null && call != null && replicates()) {
            MessengerHub.sendWithRetry(messenger, call);
        }
    }

    private static Message call(String name, String method, long checksum, Object[] params) {
        Bundle data = new Bundle();
        data.putInt(PID, Process.myPid());
        data.putString(KEY, name);
        data.putString(METHOD, method);
        data.putLong(CHECKSUM, checksum);
        data.putSerializable(ARGS, params);
        // The hub caches a call under its name and method, read under slots of their own.
        data.putString(MessengerHub.strings[10], name);
        data.putString(MessengerHub.strings[9], method);
        Message message = Message.obtain();
        message.what = 2;
        message.setData(data);
        return message;
    }
}
