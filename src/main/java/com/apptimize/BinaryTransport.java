/*
 * Contract for a byte-based transport that can be started and stopped, create sessions, and write
 * or read raw byte arrays.
 */
package com.apptimize;

public interface BinaryTransport
{
    TransportSession createSession();

    void start();

    void stop();

    void writeBytes(byte[] bits);

    void readBytes(byte[] bits);
}
