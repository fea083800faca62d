/*
 * Receives ticks per experiment id, and tracked events with their name, source and parameters.
 */
package com.apptimize;

import java.util.Map;

public interface EventListener {

    void onTick(long experimentId);

    void onEvent(String name, EventSource source, Map<String, Object> params);
}
