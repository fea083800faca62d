/*
 * Tests that ErrorReporter turns reports and errors into internal events on the experiment store
 * while log calls produce none. It also tests that reports made before a store is set are held and
 * then sent in order once it is. A Recorder from EventImportTest captures each event as name,
 * source and params after a drain lets queued work finish.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    @Test
    public void reportsBecomeInternalEventsAndNotesAreOnlyLogged() {
        TestSdk.start();
        EventImportTest.Recorder recorder = EventImportTest.Recorder.attach();
        ErrorReporter reporter = Apptimize.configProvider.getErrorReporter();

        // A report with an exception becomes an event named after its error code.
        reporter.report(ErrorCode.STATE_SYNC_FAILED, new IllegalStateException("boom"));
        reporter.error("hooks", "failed", "trace");
        // log adds no event, hence only two events from three calls.
        reporter.log("note", "only", "logged");
        TestSdk.drain();

        assertEquals(2, recorder.events.size());
        List<Object> sync = recorder.events.get(0);
        assertEquals(List.of("STATE_SYNC_FAILED", EventSource.INTERNAL), sync.subList(0, 2));
        // The one parameter holds the encoded stack trace of the exception.
        Map<?, ?> params = (Map<?, ?>) sync.get(2);
        assertEquals(1, params.size());
        String encoded = (String) params.values().iterator().next();
        // Decodes the parameter with NO_WRAP as UTF-8 and finds the exception's message in the
        // trace.
        assertTrue(new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8).contains("boom"));
        // error puts its second and third arguments under "message" and "detail".
        assertEquals(List.of("hooks", EventSource.INTERNAL, Map.of("message", "failed", "detail", "trace")),
                recorder.events.get(1));
    }

    @Test
    public void reportsMadeBeforeTheStoreExistsWaitForIt() {
        TestSdk.start();
        EventImportTest.Recorder recorder = EventImportTest.Recorder.attach();
        // A new reporter with no store yet, unlike the one the config provider hands out.
        ErrorReporter reporter = new ErrorReporter();

        reporter.report(ErrorCode.DEVICE_DISABLED);
        reporter.report(ErrorCode.SEQUENCE_ERROR, Map.of("sequence", 7));
        TestSdk.drain();
        // Nothing reaches the recorder while the reporter has no store.
        assertEquals(List.of(), recorder.events);

        reporter.setExperimentStore(Apptimize.core.getExperimentManager());
        TestSdk.drain();
        // Both held reports arrive in call order, and a report without parameters carries an empty
        // map.
        assertEquals(List.of(List.of("DEVICE_DISABLED", EventSource.INTERNAL, Map.of()),
                List.of("SEQUENCE_ERROR", EventSource.INTERNAL, Map.of("sequence", 7))), recorder.events);
    }
}
