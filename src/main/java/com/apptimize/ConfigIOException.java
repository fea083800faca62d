/*
 * IOException subclass with only a message constructor, so callers can catch it apart from other
 * IOExceptions.
 */
package com.apptimize;

import java.io.IOException;

public class ConfigIOException extends IOException {

    public ConfigIOException(String detailMessage) {
        super(detailMessage);
    }
}
