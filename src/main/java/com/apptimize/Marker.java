/*
 * An interface with no methods, usable only as a type marker.
 */
package com.apptimize;

public interface Marker {
}
