package com.apptimize;

import java.util.Map;

public interface EventTracker2 {

    void onTick(long timerId);

    void onEvent(String application, EventSource payload, Map<String, Object> eventProperties);
}
