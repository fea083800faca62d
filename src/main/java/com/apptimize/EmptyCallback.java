/*
 * Callback whose onStart and onStop both do nothing.
 */
package com.apptimize;

public class EmptyCallback extends AbstractCallback {
    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }
}
