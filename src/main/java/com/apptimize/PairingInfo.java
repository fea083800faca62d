package com.apptimize;

/**
 * The pairing code a developer hands to the device to pair it with the dashboard.
 */
class PairingInfo {
    String identifier;
}
