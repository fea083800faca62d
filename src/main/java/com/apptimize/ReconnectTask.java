/*
 * Runs one connection attempt for a ConnectionManager and turns its outcome into events. A
 * connection, socket, end-of-stream or TLS failure becomes a close report with code 0 and a
 * message from the string table, and all of these except the refused connection are also logged.
 * Any other exception from connect goes to reportError. The outer handler catches only runtime
 * exceptions thrown while logging or reporting, so run does not pass a RuntimeException on to the
 * thread that executes it.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ReconnectTask implements Runnable {
    /**
     * Nine messages, indexed 0 to 8, used as log text and close reasons in run.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // The default case stores index 0, cases 0 to 6 store indices 1 to 7 in turn, and case 7
        // stores index 8 and assigns the array to strings.
        String[] decoded = new String[9];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextState = -1;
        decode: while (true) {
            int state = nextState;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int remaining = length;
            char[] buffer = chars;
            int ready;
            if (length <= 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            if (length == 0) {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int slot = position;
                    while (true) {
                        char c = work[slot];
                        int key;
                        // Keys rotate by position % 5, repeating every five characters.
                        switch (position % 5) {
                            case 0:
                                key = 112;
                                break;
                            case 1:
                                key = 108;
                                break;
                            case 2:
                                key = 125;
                                break;
                            case 3:
                                key = 89;
                                break;
                            default:
                                key = 87;
                                break;
                        }
                        work[slot] = (char) (c ^ key);
                        position++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        slot = remaining;
                    }
                    ready = 1;
                    continue;
                }
                if ((remaining = remaining) <= position) {
                    String value = new String(buffer).intern();
                    int copy = remaining;
                    switch (state) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextState = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextState = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextState = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextState = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextState = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextState = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextState = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextState = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }

    ReconnectTask(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            try {
                // The clauses below are matched in order. ConnectException extends
                // SocketException, so it has to be caught first, or the compiler rejects its
                // clause as already caught.
                owner.connect();
            } catch (ConnectException e) {
                // A refused connection is reported as a close without a log line.
                owner.events.reportClose(0, strings[6]);
            } catch (SocketException e) {
                Logger.logDebugLocal(ConnectionManager.TAG, strings[5], e);
                owner.events.reportClose(0, strings[1]);
            } catch (EOFException e) {
                Logger.logInfo(ConnectionManager.TAG, strings[3]);
                owner.events.reportClose(0, strings[4]);
            } catch (SSLException e) {
                Logger.logDebugLocal(ConnectionManager.TAG, strings[8], e);
                owner.events.reportClose(0, strings[2]);
            } catch (Exception e) {
                Logger.logDebugLocal(ConnectionManager.TAG, strings[7], e);
                owner.events.reportError(e);
            }
        } catch (RuntimeException e) {
            Logger.logErrorForcedLocal(ConnectionManager.TAG, strings[0], e);
        }
    }

    final ConnectionManager owner;
}
