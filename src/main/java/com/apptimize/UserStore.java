package com.apptimize;

/**
 * Receives the client settings that a config carries.
 */
interface UserStore {
    void apply(ClientSettings settings);
}
