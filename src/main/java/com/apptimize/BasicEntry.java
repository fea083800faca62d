package com.apptimize;

/** A plain entry: only the common request fields. */
public class BasicEntry extends RequestEntry {
    BasicEntry(BasicEntryBuilder<?> builder) {
        super(builder);
    }
}
