package com.apptimize;

/**
 * Marker for the config model types (VariantSerializer); no member is called on it.
 */
interface Model {
}
