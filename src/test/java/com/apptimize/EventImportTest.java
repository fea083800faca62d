/*
 * Tests the callbacks that forward events from another library's call arguments to the event
 * tracker: args[0] is the name, a properties map may follow, and an extra argument is put under a
 * given key. A Recorder attached to ExperimentManager captures what arrives. The tests check the
 * merged parameters, that the caller's map is left unchanged, and that null properties and extras
 * give an empty map.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventImportTest {

    /** Records the events that reach ExperimentManager, each as [name, source, params]. */
    static class Recorder implements EventListener {
        /**
         * A plain list, written only inside the synchronized onEvent.
         */
        final List<List<Object>> events = new ArrayList<>();

        static Recorder attach() {
            Recorder recorder = new Recorder();
            Apptimize.core.getExperimentManager().addEventListener(recorder);
            return recorder;
        }

        @Override
        public void onTick(long timerId) {
        }

        @Override
        public synchronized void onEvent(String name, EventSource source, Map<String, Object> params) {
            // Copies params, so later changes to the passed map do not alter what was recorded.
            events.add(List.of(name, source, new HashMap<>(params)));
        }
    }

    /**
     * Passed as the invoked-on object in every call below.
     */
    private final Object library = new Object();

    @Test
    public void importedEventReachesTheCoreWithItsPropertiesAndExtra() {
        TestSdk.start();
        Recorder recorder = Recorder.attach();
        Map<String, Object> props = new HashMap<>();
        props.put("price", "3");

        // The arguments are name, properties and extra, so "gold" is added under "plan" next to
        // "price".
        new ExtraMapCallback(Apptimize.eventTracker, "plan", EventSource.CUSTOM)
                .invokeWithExtra(null, library, new Object[]{"purchase", props, "gold"}, null);

        assertEquals(List.of(List.of("purchase", EventSource.CUSTOM, Map.of("price", "3", "plan", "gold"))),
                recorder.events);
        // The caller's map still holds only its own entry, so the extra was merged into a copy.
        assertEquals(Map.of("price", "3"), props);
    }

    @Test
    public void absentPropertiesAndExtrasForwardEmptyProperties() {
        TestSdk.start();
        Recorder recorder = Recorder.attach();
        EventTracker tracker = Apptimize.eventTracker;

        // Each callback reads one argument shape: name only; name and map; name and extra; or
        // name, map and extra. Every null here forwards as empty properties, and no "plan" key is
        // added.
        new EmptyEventCallback(tracker, EventSource.CUSTOM).invokeWithExtra(null, library, new Object[]{"a"}, null);
        new MapEventCallback(tracker, EventSource.CUSTOM).invokeWithExtra(null, library, new Object[]{"b", null}, null);
        new ExtraKeyCallback(tracker, "plan", EventSource.CUSTOM)
                .invokeWithExtra(null, library, new Object[]{"c", null}, null);
        new ExtraMapCallback(tracker, "plan", EventSource.CUSTOM)
                .invokeWithExtra(null, library, new Object[]{"d", null, null}, null);

        assertEquals(List.of(List.of("a", EventSource.CUSTOM, Map.of()), List.of("b", EventSource.CUSTOM, Map.of()),
                List.of("c", EventSource.CUSTOM, Map.of()), List.of("d", EventSource.CUSTOM, Map.of())),
                recorder.events);
    }
}
