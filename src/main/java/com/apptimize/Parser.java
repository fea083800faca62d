package com.apptimize;

import org.json.JSONException;

// Parses a value from its string form.
interface Parser<T> {
    T parse(String string) throws JSONException;
}
