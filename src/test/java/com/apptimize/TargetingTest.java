package com.apptimize;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Condition JSON keys are hidden strings, blank in this tree (every source key is the same key), so conditions
 * cannot be parsed: these tests build them with Condition's own constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    static Condition when(Operator operator, ValueSource source, Object value) throws Exception {
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class,
                ValueSource.class, Operator.class, Object.class, ConfigProvider.class);
        constructor.setAccessible(true);
        return constructor.newInstance(Condition.typeOf(operator), source, operator, value, Apptimize.configProvider);
    }

    static Condition attr(String name, Operator operator, Object value) throws Exception {
        return when(operator, new AttributeSource(name), value);
    }

    static Condition all(Operator operator, Condition... conditions) throws Exception {
        return when(operator, null, Arrays.asList(conditions));
    }

    static Event event(long id, List<Condition> allOf, List<Condition> anyOf, String key, String value) {
        return new Event(null, null, id, allOf, null, "e" + id,
                Arrays.<Element>asList(new StringValue(key, value, false, null, null)), anyOf);
    }

    /** A config whose events carry built conditions, handed over as the poller does. */
    static void serve(Event... events) throws Exception {
        JSONObject raw = ExperimentSyncTest.config(1);
        Constructor<ConfigEvent> constructor = ConfigEvent.class.getDeclaredConstructor(JSONObject.class, List.class,
                List.class, List.class, List.class, List.class, List.class);
        constructor.setAccessible(true);
        ConfigEvent config = constructor.newInstance(raw, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Arrays.asList(events), Collections.emptyList(), Collections.emptyList());
        Apptimize.core.getExperimentManager().queueEvent(config, "url", null, false);
        TestSdk.drain();
    }

    /** Runs a call that re-merges the current config on this thread. */
    static void remerge(Runnable call) {
        try {
            call.run();
        } catch (NullPointerException expected) {
            // The merge ends at the null jsBridge (its reflective names are hidden strings, blank here), after
            // targeting ran.
        }
        TestSdk.drain();
    }

    static void setAttribute(final String name, final Object value) {
        remerge(() -> Apptimize.core.setAttribute(name, value));
    }

    static String read(String name) {
        return ExperimentSyncTest.read(name, "string", "default");
    }

    @Test
    public void attributesSetByTheAppDecideWhichExperimentTakesPart() throws Exception {
        TestSdk.start();
        serve(event(7, Arrays.asList(attr("plan", Operator.EQUALS, "Pro"), attr("visits", Operator.GREATER_THAN, 3)),
                        null, "color", "gold"),
                event(8, null, Arrays.asList(attr("plan", Operator.EQUALS, "free"), attr("gone", Operator.EQUALS, "x")),
                        "size", "large"));
        assertEquals("default", read("color"));
        setAttribute("plan", "pro");
        assertEquals("default", read("color"));
        setAttribute("visits", 5);
        assertEquals("gold", read("color"));
        assertEquals("default", read("size"));
        setAttribute("plan", "free");
        assertEquals("default", read("color"));
        assertEquals("large", read("size"));
        remerge(() -> Apptimize.core.removeAttributes(PropertyKey.USER));
        assertEquals("default", read("size"));
    }

    @Test
    public void pinnedExperimentsReplaceTargetingUntilCleared() throws Exception {
        TestSdk.start();
        serve(event(7, null, null, "color", "gold"),
                event(8, Arrays.asList(attr("plan", Operator.EQUALS, "pro")), null, "size", "large"));
        final ExperimentManager experiments = Apptimize.core.getExperimentManager();
        remerge(() -> experiments.forceEnroll(8L));
        assertEquals("default", read("color"));
        assertEquals("large", read("size"));
        remerge(experiments::clearPinned);
        assertEquals("gold", read("color"));
        assertEquals("default", read("size"));
    }

    @Test
    public void operatorsCompareAttributeValues() throws Exception {
        TestSdk.start();
        setAttribute("plan", "Pro");
        setAttribute("visits", 10);
        setAttribute("score", "7.5");
        setAttribute("vip", true);
        Apptimize.core.setTypedAttribute(PropertyKey.DEVICE, "plan", "free");
        Apptimize.core.setTypedAttribute(PropertyKey.DEVICE, "model", "x1");
        Environment env = Apptimize.core.getExperimentManager().buildContext();
        assertEquals(true, attr("plan", Operator.EQUALS, "pro").evaluate(env));
        assertEquals(false, attr("plan", Operator.NOT_EQUALS, "PRO").evaluate(env));
        assertEquals(true, attr("model", Operator.EQUALS, "X1").evaluate(env));
        assertEquals(true, attr("vip", Operator.IS_TRUE, null).evaluate(env));
        assertEquals(true, attr("plan", Operator.MATCHES, "p.o").evaluate(env));
        assertEquals(true, attr("visits", Operator.GREATER_THAN, "9").evaluate(env));
        assertEquals(false, attr("visits", Operator.LESS_THAN_OR_EQUAL, 9.5).evaluate(env));
        assertEquals(true, attr("score", Operator.LESS_THAN, 8).evaluate(env));
        assertEquals(true, attr("plan", Operator.IN, Arrays.asList("free", "PRO")).evaluate(env));
        assertEquals(false, attr("plan", Operator.NOT_IN, Arrays.asList("free", "PRO")).evaluate(env));
        assertNull(attr("plan", Operator.GREATER_THAN, "a").evaluate(env));
        assertNull(attr("gone", Operator.EQUALS, "x").evaluate(env));
        assertEquals(true, when(Operator.EXISTS, null, "os_api_level").evaluate(env));
        assertEquals(true, when(Operator.IS_NULL, null, "gone").evaluate(env));
        // A condition without a source is unknown, and is serialized without a value.
        Condition sourceless = when(Operator.EQUALS, null, "x");
        assertNull(sourceless.evaluate(env));
        assertEquals(1, Condition.serializeAll(Collections.singletonList(sourceless), env).length());
    }

    @Test
    public void aConditionOnTheAppVersionMatchesTheAppsVersionName() throws Exception {
        Application app = TestSdk.app();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .versionName = "2.5.1";
        TestSdk.start();
        // A comparison as versions stops at the hidden number pattern (blank here); a match reads the value.
        Environment env = Apptimize.core.getExperimentManager().buildContext();
        assertEquals(true, when(Operator.MATCHES, new VariableSource("app_version"), "2\\.5\\.1").evaluate(env));
    }

    @Test
    public void compoundConditionsKeepAnUnknownPartUnknown() throws Exception {
        TestSdk.start();
        setAttribute("plan", "pro");
        Environment env = Apptimize.core.getExperimentManager().buildContext();
        Condition yes = attr("plan", Operator.EQUALS, "pro");
        Condition no = attr("plan", Operator.EQUALS, "free");
        Condition unknown = attr("gone", Operator.EQUALS, "x");
        assertNull(all(Operator.AND, yes, unknown).evaluate(env));
        assertEquals(false, all(Operator.AND, unknown, no).evaluate(env));
        assertEquals(true, all(Operator.OR, unknown, yes).evaluate(env));
        assertNull(all(Operator.OR, no, unknown).evaluate(env));
        assertEquals(false, all(Operator.NOT, yes).evaluate(env));
        assertNull(all(Operator.NOT, unknown).evaluate(env));
        assertEquals(true, all(Operator.IS_UNDEFINED, unknown).evaluate(env));
        assertEquals(false, all(Operator.IS_DEFINED, unknown).evaluate(env));
        assertNull(all(Operator.AND).evaluate(env));
    }
}
