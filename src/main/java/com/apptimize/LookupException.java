/*
 * Checked exception that carries only a message and no cause.
 */
package com.apptimize;

public class LookupException extends Exception {
    public LookupException(String message) {
        super(message);
    }
}
