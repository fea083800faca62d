package com.apptimize;

/**
 * The owner of a VariantCollector; no member is called on it.
 */
interface VariantRepository {
}
