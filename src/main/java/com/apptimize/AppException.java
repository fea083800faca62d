/*
 * A checked exception that carries only a message string, passed straight to Exception.
 */
package com.apptimize;

public class AppException extends Exception {
    public AppException(String s) {
        super(s);
    }
}
