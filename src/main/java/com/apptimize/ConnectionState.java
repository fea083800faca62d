/*
 * The stages a connection passes through, up to a pending reconnect.
 */
package com.apptimize;

enum ConnectionState {
    DISABLED, STARTING, CONNECTING, OPEN, CLOSING, RECONNECT_PENDING
}
