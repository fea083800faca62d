package com.apptimize;

public class LookupException extends Exception {
    public LookupException(String _message) {
        super(_message);
    }
}
