/*
 * Tests the view-matching layer one piece at a time, with no SDK started. A path pattern parsed
 * from JSON scores a view's path segment against a lookup of property values, a tree state is
 * derived one level per view from experiment bundles, and bindings registered in a hook registry
 * read and write views through their converters. The static helpers build single patterns,
 * class-name patterns, segments at index 0 and a maxLines binding that the tests share.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * listFromJson parses a whole array of patterns, so the one object is wrapped in a one-element
     * array and the single parsed pattern taken back out.
     */
    static PathSegment pattern(JSONObject json) throws Exception {
        return PathSegment.listFromJson(new JSONArray().put(json)).get(0);
    }

    static JSONObject named(Class<?> type) throws Exception {
        return new JSONObject().put("class", type.getName());
    }

    /**
     * The segment has a blank name and index 0, which is why a pattern with index 0 matches it and
     * one with index 1 does not.
     */
    static PathSegment at(Class<?> type) {
        return SegmentFactory.create(type, "", 0);
    }

    /**
     * The getter and setter are named outright, so the binding works on TextView through plain
     * reflection.
     */
    static Binding<Number, Integer, TextView> maxLines() {
        return Binding.create("maxLines", PropertyKind.NUMERIC, new IntegerNumberConverter(),
                ReflectiveAccessor.create(TextView.class, Integer.TYPE, "maxLines", "getMaxLines", "setMaxLines"));
    }

    @Test
    public void aPatternMatchesTheValuesItNamesAndReadsTheOthersFromTheView() throws Exception {
        HookRegistry registry = new HookRegistry();
        Binding<?, ?, ?> lines = registry.register(maxLines());
        TextView view = new TextView(context);
        view.setMaxLines(3);
        Map<Binding<?, ?, ?>, Object> originals = new HashMap<>();
        // The resolver answers property lookups from the view through the registry's bindings, but
        // a value held in originals for a binding takes precedence over the view's current value.
        Lookup lookup = new ViewValueResolver(registry, view, originals);
        PathSegment segment = at(TextView.class);

        // Scores as asserted: class and index both matching give 2, a matching property value
        // alone gives 1, and a wrong index, wrong class or a property with no registered binding
        // give -1.
        assertEquals(2, pattern(named(TextView.class).put("index", 0)).match(segment, lookup));
        assertEquals(-1, pattern(named(TextView.class).put("index", 1)).match(segment, lookup));
        assertEquals(-1, pattern(named(Button.class)).match(segment, lookup));
        assertEquals(1, pattern(new JSONObject().put("maxLines", 3)).match(segment, lookup));
        assertEquals(-1, pattern(new JSONObject().put("unknown", 3)).match(segment, lookup));
        // A view changed by the engine is matched by the value it had before.
        originals.put(lines, 5);
        // With originals holding 5 for maxLines, the lookup reports 5 although the view still
        // shows 3, so the pattern for 3 now fails.
        assertEquals(-1, pattern(new JSONObject().put("maxLines", 3)).match(segment, lookup));
        assertEquals(1, pattern(new JSONObject().put("maxLines", 5)).match(segment, lookup));
    }

    @Test
    public void aTreeStateFollowsEachBundleDownItsPathAndHoldsItsRecordsWhereItEnds() throws Exception {
        // The bundle's path is FrameLayout then TextView under the blank key, with two records: a
        // maxLines change to 2 and an event record of type shown.
        JSONObject json = new JSONObject().put("", new JSONArray().put(named(FrameLayout.class)).put(named(TextView.class)))
                .put("records", new JSONArray().put(new JSONObject().put("property", "maxLines").put("value", 2))
                        .put(new JSONObject().put("type", "shown").put("event", "seen")));
        TreeState root = TreeState.create();
        root.setStyles(Collections.singletonList(ExperimentBundle.fromJson(json)));
        Lookup none = new NullLookup();

        // Each derive step consumes one path level: the frame state is still live but holds no
        // records, because the path has not ended there.
        TreeState frame = root.derive(at(FrameLayout.class), none);
        assertFalse(frame.isEmpty());
        assertTrue(frame.getViewRecords().isEmpty());
        // At the path's end both records land: one appears as a change with value 2 and the other
        // as a JSON record with event seen.
        TreeState text = frame.derive(at(TextView.class), none);
        assertEquals(2, text.getViewRecords().size());
        assertEquals(1, text.getChanges().size());
        assertEquals(2, text.getChanges().get(0).getValue());
        assertEquals("seen", text.getJsonRecords().get(0).getEvent());
        // Going past the end, taking a wrong class, or skipping the first level all yield an empty
        // state.
        assertTrue(text.derive(at(TextView.class), none).isEmpty());
        assertTrue(frame.derive(at(Button.class), none).isEmpty());
        assertTrue(root.derive(at(TextView.class), none).isEmpty());

        // States derived after nextGeneration carry that generation as their version, and clearing
        // the styles leaves nothing to derive.
        Integer generation = root.nextGeneration();
        assertEquals(generation, root.derive(at(FrameLayout.class), none).getVersion());
        root.setStyles(Collections.<ExperimentBundle>emptyList());
        assertTrue(root.derive(at(FrameLayout.class), none).isEmpty());
    }

    @Test
    public void bindingsReadAndWriteViewsThroughTheirConverters() throws Exception {
        HookRegistry registry = new HookRegistry();
        Binding<?, ?, ?> alpha = registry.register(Binding.create("alpha", PropertyKind.NUMERIC, new FloatNumberConverter(),
                ReflectiveAccessor.create(View.class, Float.TYPE, "alpha", "getAlpha", "setAlpha")));
        Binding<?, ?, ?> lines = registry.register(maxLines());
        // This binding names methods TextView lacks, to show how a broken accessor behaves.
        Binding<?, ?, ?> missing = registry.register(Binding.create("missing", PropertyKind.BOOLEAN,
                Converters.forType(Boolean.class),
                ReflectiveAccessor.create(TextView.class, Boolean.TYPE, "missing", "isMissing", "setMissing")));
        TextView text = new TextView(context);

        // The double 0.25 is narrowed to a float by the converter before the setter runs.
        alpha.setValue(text, 0.25);
        assertEquals(0.25f, text.getAlpha(), 0f);
        // The name and the value go under the keys the view nodes read; hidden (blank) here, the value is left there.
        JSONObject described = alpha.toJson(text);
        assertEquals("NUMERIC", described.getString("kind"));
        assertEquals(0.25, described.getDouble(Binding.VALUE), 1e-6);
        // Setting through the broken accessor does not throw, but it describes nothing, so
        // collectViewData reports only alpha and maxLines: 2 entries.
        missing.setValue(text, true);
        assertNull(missing.toJson(text));
        assertEquals(2, registry.collectViewData(text).length());
        // In debug mode the walk stops at the view's own class, which has no bindings here.
        DebugFlags.mode = 1;
        try {
            assertEquals(0, registry.collectViewData(new Button(context)).length());
        } finally {
            DebugFlags.mode = 0;
        }

        // find walks the view's class chain: Button inherits maxLines from TextView, while plain
        // View has no such binding and gets null.
        assertSame(alpha, registry.find(text, "alpha"));
        assertSame(lines, registry.find(new Button(context), "maxLines"));
        assertNull(registry.find(new View(context), "maxLines"));

        ColorStateListConverter colors = new ColorStateListConverter();
        // Color.rgb sets alpha to 255, so the array reads [1,2,3,255], and parsing it back yields
        // the same colour.
        JSONArray rgba = colors.toJson(ColorStateList.valueOf(Color.rgb(1, 2, 3)));
        assertEquals("[1,2,3,255]", rgba.toString());
        assertEquals(Color.rgb(1, 2, 3), colors.fromJson(rgba).getDefaultColor());
    }
}
