/*
 * Acts as the hub for Android Messenger traffic between the app's processes. Clients register
 * their pid and reply Messenger, and the hub sends them log-level, pause and cached-data messages.
 * An incoming event from another process is replayed on this side through the named
 * EventDispatcher. If that sender is the only recorded reporter for the key and its checksum
 * differs from the one computed here, the hub logs a warning and reports a mismatch. Broadcasts
 * first drop processes that are no longer running, cached bundles are replayed to each newly
 * registered client, and a simple lock lets one pid hold exclusive access; all of this state lives
 * in plain, unsynchronized collections shared by these methods.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessengerHub extends ProcessChannel
{
    private final ContextInfo contextInfo;
    private final Context context;
    private final ErrorReporter errorReporter;

    /**
     * Pids of registered clients; pruneDeadProcesses removes entries from this set and from
     * clientMessengers together.
     */
    private Set<Integer> registeredPids = new HashSet<Integer>();
    private Map<Integer, Messenger> clientMessengers = new HashMap<Integer, Messenger>();
    /**
     * Newest bundle for each name-plus-key string; each client that registers later receives these
     * again.
     */
    private Map<String, Bundle> cachedBundles = new HashMap<String, Bundle>();
    private Messenger messenger = null;
    private LooperProvider looperProvider;
    /**
     * Only broadcastPause changes this, setting it to true, so every later registrant also gets
     * the pause message.
     */
    private boolean paused = false;
    static final String TAG = MessengerHub.class.getSimpleName();
    /**
     * For each key, the pids that reported an event since the last broadcastEvent for that key
     * cleared it.
     */
    private Map<String, Set<Integer>> clientsByKey = new HashMap<String, Set<Integer>>();
    /**
     * Pid that holds the lock, or 0 when the lock is free.
     */
    private int activeLockPid = 0;

    private final int myPid;

    static final String[] strings;

    public MessengerHub(ContextInfo contextInfo, Context context, ErrorReporter errorReporter) {
        this.contextInfo = contextInfo;
        this.context = context;
        this.errorReporter = errorReporter;
        myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // The first call creates a handler on the LooperProvider's looper; later calls return the
        // same Messenger.
        if (messenger == null) {
            looperProvider = LooperProvider.getInstance();
            messenger = new Messenger(new MessageHandler(this, looperProvider.looper()));
        }
        return messenger;
    }

    private Set<Integer> getClientIdsFor(String key) {
        // Creates an empty set on first lookup, so callers can add to the result directly.
        if (!clientsByKey.containsKey(key)) {
            clientsByKey.put(key, new HashSet<Integer>());
        }
        return clientsByKey.get(key);
    }

    /**
     * Makes up to three send attempts. On API 15 and above, a RemoteException of the retryable
     * type causes a 30 ms pause and another try; any other failure is logged and ends the loop.
     * For example, three retryable failures give three pauses and then a silent exit.
     */
    static void sendWithRetry(Messenger messenger, Message message) {
        boolean flag = ContextInfo.flag;
        boolean finished = false;
        int count = 0;
        while (!finished && count < 3) {
            finished = true;
            try {
                messenger.send(message);
            } catch (RemoteException ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                    && ExceptionTypes.retryableType.isAssignableFrom(ex.getClass())) {
                    finished = false;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                        if (flag) {
                            Logger.logErrorForced(TAG, strings[6], ex);
                        }
                    }
                } else {
                    Logger.logErrorForced(TAG, strings[6], ex);
                }
            }
            count++;
            if (flag) {
                break;
            }
        }
    }

    /**
     * Records the client's pid and reply Messenger, then sends a bare message with what 4 before
     * anything else.
     */
    public void registerClient(Message message) {
        boolean flag = ContextInfo.flag;
        int clientPid = message.getData().getInt(strings[13]);
        registeredPids.add(clientPid);
        // Registering the same pid again replaces its stored Messenger.
        clientMessengers.put(clientPid, message.replyTo);

        Message logLevelMessage = Message.obtain();
        logLevelMessage.what = 4;
        sendWithRetry(message.replyTo, logLevelMessage);

        // When paused, the pause message is sent and, unless ContextInfo.flag is set, the method
        // returns before replaying any cached bundles.
        if (paused) {
            Message pauseMessage = Message.obtain();
            pauseMessage.what = 5;
            sendWithRetry(message.replyTo, pauseMessage);
            if (!flag) {
                return;
            }
        }

        for (Map.Entry<String, Bundle> entry : cachedBundles.entrySet()) {
            Message cachedMessage = Message.obtain();
            // Each cached bundle is replayed as a what 2 message, the same code broadcastAndCache
            // uses.
            cachedMessage.what = 2;
            cachedMessage.setData(entry.getValue());
            sendWithRetry(message.replyTo, cachedMessage);
            if (flag) {
                break;
            }
        }
    }

    @Override
    public void onEventReceived(Message message) {
        Bundle bundle = message.getData();
        String key = bundle.getString(strings[4]);
        String methodName = bundle.getString(strings[5]);
        long remoteChecksum = bundle.getLong(strings[1]);
        Object[] arguments = (Object[]) bundle.getSerializable(strings[2]);
        // The dispatcher is used without a null check, so the key must already be registered with
        // contextInfo.
        EventDispatcher dispatcher = contextInfo.getDispatcher(key);
        int pid = bundle.getInt(strings[0]);
        // The sender is recorded before the check, so after a first report for a key the set holds
        // just that pid.
        getClientIdsFor(key).add(pid);

        // Events from this process skip both the replay and the checksum comparison.
        if (pid != myPid) {
            long localChecksum = dispatcher.invokeTimed(methodName, arguments);
            // Checksums are compared only while the sender is the sole recorded reporter for the
            // key; for example, with the set {1234} they are compared, but once another pid joins
            // they are not.
            if (getClientIdsFor(key).size() == 1) {
                if (remoteChecksum != localChecksum) {
                    // The other process got a different value for the same call: warn and report it.
                    getClientIdsFor(key).add(myPid);
                    Logger.logWarning(
                        TAG,
                        String.format(
                            strings[3],
                            methodName,
                            key,
                            Arrays.toString(arguments),
                            remoteChecksum,
                            localChecksum));
                    errorReporter.report(
                        ErrorCode.PROCESS_MISMATCH,
                        new MismatchReport(
                            this,
                            key,
                            methodName,
                            arguments,
                            remoteChecksum,
                            localChecksum));
                }
            }
        }

        // The target is refreshed for every event, including events from this process.
        dispatcher.getTarget().refresh();
    }

    @Override
    public void broadcastAndCache(Message message) {
        boolean flag = ContextInfo.flag;
        // Message.obtain(message) makes a copy, so changing what to 2 leaves the caller's message
        // unchanged.
        Message refresh = Message.obtain(message);
        refresh.what = 2;
        // Clean up dead processes before sending messages
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            sendWithRetry(entry.getValue(), refresh);
            if (flag) {
                break;
            }
        }
        Bundle bundle = message.getData();
        String key = bundle.getString(strings[10]);
        // Bundles with the same name and key overwrite each other, so only the newest is replayed;
        // a null name or key becomes the text null in the cache key.
        String cacheBundleName = bundle.getString(strings[9]) + "" + key;
        cachedBundles.put(cacheBundleName, bundle);
    }

    /**
     * Grants the lock (reply arg1 = 1) when it is free or already held by the requesting pid, and
     * otherwise replies with arg1 = 0. For example, if pid 200 holds it, a request from 300 gets 0
     * and a request from 200 gets 1.
     */
    final void handleLock(Message message) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        if (activeLockPid == message.arg1 || activeLockPid == 0) {
            activeLockPid = message.arg1;
            reply.arg1 = 1;
        }
        sendWithRetry(message.replyTo, reply);
    }

    final void handleUnlock(Message message) {
        // Only the holder can release the lock, and grants are not counted, so one unlock frees it
        // however many times it was granted.
        if (activeLockPid == message.arg1) {
            activeLockPid = 0;
        }
    }

    final void broadcastPause() {
        boolean flag = ContextInfo.flag;
        // Only the first call sends what 5 to the clients; after that, paused stays true and the
        // method does nothing.
        if (!paused) {
            paused = true;
            Message message = Message.obtain();
            message.what = 5;
            for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
                sendWithRetry(entry.getValue(), message);
                if (flag) {
                    break;
                }
            }
        }
    }

    /**
     * Drops registered pids that ActivityManager no longer lists as running, removing their
     * Messengers as well.
     */
    private void pruneDeadProcesses() {
        boolean flag = ContextInfo.flag;
        ActivityManager manager = (ActivityManager)context.getSystemService(strings[7]);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

        // If the process list is unavailable, the method warns and keeps every registration.
        if (processes == null) {
            Logger.logWarning(TAG, strings[8]);
            return;
        }

        Set<Integer> activePids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            activePids.add(process.pid);
            if (flag) {
                break;
            }
        }
        for (Iterator<Integer> iterator = registeredPids.iterator(); iterator.hasNext(); ) {
            Integer pid = iterator.next();
            if (!activePids.contains(pid)) {
                iterator.remove();
                clientMessengers.remove(pid);
            }
            if (flag) {
                break;
            }
        }

    }
    /**
     * True when pid is the only pid recorded for key; for example, {42} with pid 42 gives true,
     * and {42, 7} gives false.
     */
    private boolean isSoleClient(int pid, String key) {
        return getClientIdsFor(key).size() == 1 &&
            getClientIdsFor(key).contains(pid);
    }

    @Override
    public void broadcastEvent(String key, long checksum) {
        boolean flag = ContextInfo.flag;
        // Clean up dead processes before sending
        pruneDeadProcesses();
        Bundle b = new Bundle();
        b.putString(strings[12], key);
        b.putLong(strings[11], checksum);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(b);
        // Send to client messengers other than this process and the sole client for the key
        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            boolean isSelf = entry.getKey().equals(myPid);
            if (isSelf && !flag || isSoleClient(entry.getKey(), key) && !flag) {
                continue;
            }
            sendWithRetry(entry.getValue(), message);
            if (flag) {
                break;
            }
        }
        // Clearing the set starts a new round, so the next reporter is again compared in
        // onEventReceived.
        getClientIdsFor(key).clear();
    }

    static {
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    /**
     * Same five-key positional XOR as the other decode helpers, with its own keys; empty input
     * returns early, before the do/while.
     */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return "";
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 116;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

}
