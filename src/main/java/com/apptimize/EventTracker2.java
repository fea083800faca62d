package com.apptimize;

import java.util.Map;

public interface EventTracker2 {

    void onTick(long experimentId);

    void onEvent(String name, EventSource source, Map<String, Object> params);
}
