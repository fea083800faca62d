package com.apptimize;

/**
 * The view-change component that takes part in preparing a new config.
 */
interface NetworkComponent extends Listener {
}
