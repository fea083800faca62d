/*
 * Keeps one JSON connection over a binary transport, tracks it as a state machine (DISABLED,
 * STARTING, CONNECTING, OPEN, CLOSING, RECONNECT_PENDING) and reconnects after closes. start()
 * leaves DISABLED and starts the config provider's connect scheduler with a reconnect callback.
 * connect() starts the transport and arms a monitor, which onSocketOpen cancels before marking
 * OPEN. Any close that is not from DISABLED moves to RECONNECT_PENDING and schedules a RefreshTask
 * after 3000 on a fresh Timer. State and reconnectScheduled change only under this object's lock,
 * and listener onOpen and onMessage run after that lock is released.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {
    static final String TAG = SocketConnection.class.getSimpleName();
    private final BinaryTransport socket;
    /**
     * Set at most once: setListener throws when a listener is already present, even the same
     * object.
     */
    private ConnectionListener listener;

    private final ConfigProvider configProvider;
    private final TimerProvider timerProvider;

    private final String url;

    /**
     * Built from ConnectionMonitorTask; connect() schedules it with 10000 and onSocketOpen cancels
     * it.
     */
    final ConnectionMonitor monitor;

    public SocketConnection(String url, ConnectionFactory factory, ConfigProvider configProvider) {
        this.url = url;
        this.configProvider = configProvider;
        this.timerProvider = configProvider.getTimerProvider();
        // The transport is only created here, bound to a TransportListener for this object; it is
        // not started until connect().
        socket = factory.connect(URI.create(url), new TransportListener(this), Collections.emptyList());
        monitor = configProvider.getTimerProvider().createMonitor(new ConnectionMonitorTask( this ));
    }

    // Unless reenableReconnection is set, start() has to be called later.
    public void setListener(ConnectionListener listener, boolean reenableReconnection) {
        synchronized (this) {
            if (this.listener != null) {
                throw new IllegalStateException( strings[1] );
            }

            this.listener = listener;

            // With reenableReconnection false, state stays DISABLED and nothing connects until
            // start() is called.
            if (reenableReconnection) {
                start();
            }
        }
    }

    final void connect() {
        synchronized (this) {
            // Any non-DISABLED state still proceeds after the warning.
            if (state != ConnectionState.RECONNECT_PENDING) {
                Logger.logWarningLocal(TAG, strings[9] + state);
            }
            // DISABLED means stop() ran meanwhile, so the transport is left unstarted.
            if (state == ConnectionState.DISABLED) {
                Logger.logDebugLocal(TAG, strings[10]);
            } else {
                state = ConnectionState.CONNECTING;

                socket.start();
                monitor.schedule(10000);
            }
        }
    }

    private ConnectionState state = ConnectionState.DISABLED;

    // Set once a failure has been reported while connecting; cleared when the socket opens.
    private boolean reconnectScheduled = false;

    /**
     * A late open after stop() shuts the transport down again; after disconnect() (CLOSING) it is
     * ignored and the listener never sees onOpen.
     */
    final void onSocketOpen() {
        synchronized (this) {
            monitor.cancel();
            if (state == ConnectionState.DISABLED) {
                socket.stop();
                return;
            } else if (state == ConnectionState.CLOSING) {
                return;
            } else if (state != ConnectionState.CONNECTING) {
                Logger.logWarningLocal(TAG, strings[11] + state);
            }

            // Clearing the flag lets the next failure be logged again.
            reconnectScheduled = false;
            state = ConnectionState.OPEN;
            SocketTrace.onOpen();
        }

        Logger.logDebugForcedLocal(TAG, strings[12]);

        listener.onOpen();
    }

    /**
     * The state check is made under the lock, but decompression, parsing and delivery run outside
     * it. IOException and JSONException are logged and the message dropped.
     */
    void onBinaryMessage(byte[] sequence) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                Logger.logDebugLocal(TAG, strings[18]
                );
                return;
            }
        }
        try {
            JSONObject json = new JSONObject(Compression.decompress(sequence));
            SocketTrace.record("", json);

            listener.onMessage(json);
        } catch (IOException e) {
            Logger.logInfoForced(TAG, strings[17]);
        } catch (JSONException e) {
            Logger.logErrorLocal(TAG, strings[16], e);
        }
    }

    /**
     * Same gate and delivery as the binary path, without decompression.
     */
    void onTextMessage(String message) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                Logger.logDebugLocal(TAG, strings[8] + message);
                return;
            }
        }
        try {
            JSONObject json = new JSONObject(message);
            SocketTrace.record("", json);

            listener.onMessage(json);
        } catch (JSONException e) {
            Logger.logErrorLocal(TAG, strings[7], e);
        }
    }

    final void onSocketError(Exception e) {
        reportError(e);

        // From CONNECTING this turns into a synthetic close; from OPEN it stops the transport.
        disconnect();
    }

    // Reports a close only once while connecting.
    private synchronized void reportClose() {
        if (state == ConnectionState.CLOSING || state == ConnectionState.DISABLED) {
            return;
        }

        if (reconnectScheduled && state == ConnectionState.CONNECTING) {
            return;
        }

        reconnectScheduled = true;
        String prefix;
        if (state == ConnectionState.CONNECTING) {
            prefix = strings[4];
        } else {
            prefix = strings[5];
        }
        Logger.logWarningForcedLocal(TAG, prefix + strings[6]);
    }

    /**
     * The finally block calls the captured listener's onClose on every path, including the
     * DISABLED early return.
     */
    void onSocketClose(int code, String reason) {
        ConnectionListener toClose = null;

        try {
            synchronized (this) {
                toClose = listener;

                // After stop(), no retry is scheduled and any pending scheduler run is stopped.
                if (state == ConnectionState.DISABLED) {
                    cancelScheduledConnect();
                    return;
                }

                reportClose();

                // CLOSING also ends here, so a disconnect is followed by a retry.
                state = ConnectionState.RECONNECT_PENDING;

                // Cancelling the previous Timer keeps at most one pending RefreshTask.
                if (timer != null) {
                    timer.cancel();
                }
                timer = timerProvider.newTimer();
                timer.schedule(new RefreshTask( this ), 3000);
            }
        } finally {
            if (toClose != null) {
                toClose.onClose();
            }
        }
    }

    final void reconnect() {
        synchronized (this) {
            // Clears the stored Timer before connecting, so the next close creates a new one
            // without cancelling this one.
            timer = null;
            connect();
        }
    }

    private Timer timer = null;

    /**
     * Shares reconnectScheduled with reportClose, so the first error in a connecting attempt warns
     * once and later errors and closes in that attempt are silent. Errors in OPEN, STARTING or
     * RECONNECT_PENDING are logged with the exception.
     */
    private synchronized void reportError(Exception e) {
        if (state == ConnectionState.CLOSING || state == ConnectionState.DISABLED) {
            Logger.logDebugLocal(TAG, strings[13], e);
            return;
        }

        if (state == ConnectionState.CONNECTING && reconnectScheduled) {
            return;
        }

        if (state != ConnectionState.CONNECTING) {
            Logger.logErrorForcedLocal(TAG, strings[14], e);
        } else {
            reconnectScheduled = true;
            Logger.logWarningForcedLocal(TAG, strings[15]);
        }
    }

    public boolean isOpen() {
        return state == ConnectionState.OPEN;
    }

    public void disconnect() {
        synchronized (this) {
            if (state == ConnectionState.DISABLED) {
                return;
            }

            if (state == ConnectionState.CONNECTING) {
                SocketTrace.onClose();

                state = ConnectionState.CLOSING;
                // onSocketClose runs while this lock is held, so here the listener's onClose runs
                // under the lock too.
                onSocketClose(-1234567, strings[3]);
                return;
            }
            if (state == ConnectionState.OPEN) {
                SocketTrace.onClose();

                state = ConnectionState.CLOSING;
                socket.stop();
                return;
            }

            // STARTING, CLOSING and RECONNECT_PENDING are left unchanged.
            Logger.logDebugLocal(TAG, strings[2]);
        }
    }

    /**
     * Unlike disconnect(), DISABLED makes later connect() calls no-ops and makes onSocketClose
     * cancel the connect scheduler.
     */
    public void stop() {
        synchronized (this) {
            SocketTrace.onClose();

            socket.stop();

            state = ConnectionState.DISABLED;
        }
    }

    public void start() {
        synchronized (this) {
            // Only a DISABLED connection can start; repeated calls just warn.
            if (state != ConnectionState.DISABLED) {
                Logger.logWarningLocal(TAG, strings[0]);
                return;
            }
            state = ConnectionState.STARTING;

            scheduleConnect();
        }
    }

    final void scheduleConnect() {
        // The callback is registered before start() so the scheduler has a handler when it fires.
        configProvider.getConnectScheduler().setCallback(reconnectCallback);
        configProvider.getConnectScheduler().start();
    }

    /**
     * One handler instance is reused by every scheduleConnect call.
     */
    private final ReconnectCallback reconnectCallback = new ReconnectHandler( this );

    final void cancelScheduledConnect() { configProvider.getConnectScheduler().stop(); }

    /**
     * Outgoing payloads are always compressed and sent as bytes, even though text messages are
     * accepted on receive. Writing happens outside the lock; an IOException is logged, not thrown.
     */
    public void send(JSONObject payload) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                Logger.logWarningLocal(TAG, strings[19] + payload.toString());
                return;
            }
        }

        SocketTrace.record("", payload);

        try {
            byte[] compressed = Compression.compress(payload.toString());

            socket.writeBytes(compressed);
        } catch (IOException e) {
            Logger.logErrorLocal(TAG, strings[20], e);
        }
    }

    String getUrl() {
        return url;
    }

    private static final String[] strings;

    // Decodes the obfuscated message strings.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with one of five masks chosen by position modulo 5; position 7,
        // for example, uses the case 2 mask. Results are interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 88;
                        break;
                    case 1:
                        mask = 123;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }
}
