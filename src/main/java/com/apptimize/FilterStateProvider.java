/*
 * Single-method contract for supplying the Environment used as filter state.
 */
package com.apptimize;

public interface FilterStateProvider {

    Environment getFilterState();
}
