/*
 * A Lookup that returns null for every name.
 */
package com.apptimize;

public class NullLookup implements Lookup {
    @Override
    public Object lookup(String name) {
        return null;
    }
}
