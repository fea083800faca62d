package com.apptimize;

/** An entry that carries no payload beyond the common request fields. */
public class ActionEntry extends RequestEntry {
    ActionEntry(ActionBuilder<?> builder) {
        super(builder);
    }
}
