package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VisualChangeTest {
    public static class TextActivity extends Activity {
        TextView text;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            text = new TextView(this);
            text.setMaxLines(5);
            setContentView(text);
        }
    }

    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends TextActivity {
    }

    private TestDashboard dashboard;

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        if (dashboard != null) {
            dashboard.stop(1000);
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            TestSdk.drain();
            Thread.sleep(5);
        }
    }

    static Callable<Boolean> maxLines(final TextView text, final int expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getMaxLines() == expected;
            }
        };
    }

    /**
     * The view binding the tests change. The shipped bindings derive their getter and setter names from hidden
     * prefixes (blank here, gaps §7b), so this one names them.
     */
    static void bindMaxLines() {
        Apptimize.viewTracker.loaderManager.getHookRegistry().register(Binding.create("maxLines", PropertyKind.NUMERIC,
                new IntegerNumberConverter(),
                ReflectiveAccessor.create(TextView.class, Integer.TYPE, "maxLines", "getMaxLines", "setMaxLines")));
    }

    /** A bundle setting maxLines on the view: one pattern per level from the screen down to the view. */
    static JSONObject bundle(JSONObject screen, View view, int value) throws Exception {
        return bundle(screen, view.getRootView(), view, value);
    }

    static JSONObject bundle(JSONObject screen, View root, View view, int value) throws Exception {
        JSONArray path = new JSONArray().put(screen);
        for (View v = view; v != root; v = (View) v.getParent()) {
            path.put(new JSONObject());
        }
        path.put(new JSONObject().put("class", view.getClass().getName()));
        // The bundle's path sits under a hidden key, blank here.
        return new JSONObject().put("", path).put("records", new JSONArray()
                .put(new JSONObject().put("property", "maxLines").put("value", value)));
    }

    static JSONObject screen(Class<?> type) throws Exception {
        return new JSONObject().put("class", type.getName());
    }

    /** A dashboard message; its bundle list sits under a hidden key, blank here. */
    static JSONObject message(JSONObject... bundles) throws Exception {
        return new JSONObject().put("", new JSONArray(bundles));
    }

    @Test
    public void aDashboardChangeShowsUntilTheSessionEnds() throws Exception {
        dashboard = TestDashboard.open();
        TestSdk.startPaired(dashboard);
        bindMaxLines();
        final TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dashboard.peer != null;
            }
        });

        dashboard.peer.send(message(bundle(screen(TextActivity.class), activity.text, 2)).toString());
        await(maxLines(activity.text, 2));
        dashboard.peer.close();
        await(maxLines(activity.text, 5));
    }

    @Test
    public void aConfigChangeShowsOnceTheExperimentsChange() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        JSONObject config = new JSONObject().put("version", 1).put("rules", new JSONArray()
                .put(new JSONObject().put("experiment", bundle(screen(TextActivity.class), activity.text, 2))));
        ExperimentManager experiments = Apptimize.core.getExperimentManager();
        experiments.queueEvent(ConfigEvent.fromJson(config, Apptimize.configProvider), "url", null, false);
        TestSdk.drain();
        // The merge stops at the null jsBridge (blank reflective names, gaps §7b) before the sync's end tells the
        // experiment listeners: tell them as it does.
        new SessionListener2(experiments).run();
        await(maxLines(activity.text, 2));
    }

    /** What the dashboard's messages reach (used where the pairing socket is not the point). */
    static void preview(JSONObject message) {
        new SettingsChangeListener(Apptimize.viewTracker, null).onMessage(message);
    }

    @Test
    public void aNewChangeReplacesTheLastAndRemovingItRestoresTheOriginal() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        preview(message(bundle(screen(TextActivity.class), activity.text, 2)));
        await(maxLines(activity.text, 2));
        preview(message(bundle(screen(TextActivity.class), activity.text, 3)));
        await(maxLines(activity.text, 3));
        preview(message());
        await(maxLines(activity.text, 5));
    }

    @Test
    public void withExplicitEnablingOnlyMarkedActivitiesChange() throws Exception {
        TestSdk.start(new ApptimizeOptions().setExplicitEnablingRequired(true));
        bindMaxLines();
        TextActivity plain = Robolectric.buildActivity(TextActivity.class).setup().get();
        TextActivity marked = Robolectric.buildActivity(EnabledActivity.class).setup().get();
        preview(message(bundle(screen(TextActivity.class), plain.text, 2),
                bundle(screen(EnabledActivity.class), marked.text, 2)));
        await(maxLines(marked.text, 2));
        assertEquals(5, plain.text.getMaxLines());
        assertEquals(0, Apptimize.viewTracker.collectViewData(plain).length());
    }

    @Test
    public void aShownElementIsTrackedUntilItIsReleased() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        TextView text = new TextView(activity);
        text.setMaxLines(5);
        dialog.setContentView(text);
        dialog.show();
        // What the view hooks' LoaderListener does when a dialog shows and goes.
        Apptimize.viewTracker.bindElement(new ElementRef(dialog), dialog.getWindow().getDecorView());
        preview(message(bundle(screen(Dialog.class).put("parent", TextActivity.class.getName()), text, 2)));
        await(maxLines(text, 2));
        assertEquals(5, activity.text.getMaxLines());
        assertTrue(Apptimize.viewTracker.getTrackedObjects().contains(dialog));
        Apptimize.viewTracker.releaseElement(new ElementRef(dialog));
        TestSdk.drain();
        assertTrue(Apptimize.viewTracker.getTrackedObjects().isEmpty());
    }

    @Test
    public void aChangeHoldsWhenTheAppSetsTheProperty() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        preview(message(bundle(screen(TextActivity.class), activity.text, 2)));
        await(maxLines(activity.text, 2));
        activity.text.setMaxLines(7);
        // What the hook engine runs after the app called the bound setter.
        SdkConfig config = Apptimize.viewTracker.loaderManager;
        Method setter = TextView.class.getMethod("setMaxLines", Integer.TYPE);
        new BindingHook(config, config.getHookRegistry().find(activity.text, "maxLines"), setter)
                .invoke(setter, activity.text, new Object[]{7});
        await(maxLines(activity.text, 2));
    }

    /** What the window's next frame does after a view scrolled (Robolectric draws no frames). */
    static void scroll(Activity activity) throws Exception {
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
        TestSdk.drain();
    }

    @Test
    public void aViewAddedLaterGetsTheChangeWhenTheWindowScrolls() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        preview(message(bundle(screen(TextActivity.class), activity.text, 2)));
        await(maxLines(activity.text, 2));
        FrameLayout content = (FrameLayout) activity.text.getParent();
        TextView added = new TextView(activity);
        added.setMaxLines(5);
        content.addView(added);
        TestSdk.drain();
        assertEquals(5, added.getMaxLines());
        scroll(activity);
        await(maxLines(added, 2));
    }

    @Test
    public void aResumedActivityGetsChangesAgain() throws Exception {
        TestSdk.start();
        bindMaxLines();
        ActivityController<TextActivity> first = Robolectric.buildActivity(TextActivity.class).setup();
        first.pause();
        ActivityController<TextActivity> second = Robolectric.buildActivity(TextActivity.class).setup();
        first.stop();
        second.pause();
        first.resume();
        second.stop().destroy();
        preview(message(bundle(screen(TextActivity.class), first.get().text, 2)));
        await(maxLines(first.get().text, 2));
    }

    static class Page {
    }

    @Test
    public void aFragmentIsAScreenOfItsOwnAndIsRecordedWhenDestroyed() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        TextView text = new TextView(activity);
        text.setMaxLines(5);
        root.addView(text);
        ((FrameLayout) activity.text.getParent()).addView(root);
        Page page = new Page();
        // What the lifecycle hooks tell the view engine of a fragment.
        LifecycleHookListener hooks = new LifecycleHookListener(Apptimize.viewTracker, null);
        hooks.onFragmentAttached(page, activity);
        hooks.onFragmentViewCreated(page, root);
        preview(message(bundle(screen(Page.class), root, text, 2)));
        await(maxLines(text, 2));
        assertEquals(5, activity.text.getMaxLines());
        scroll(activity);
        assertEquals(2, text.getMaxLines());

        EventSyncManager events = Apptimize.core.getExperimentManager().eventLog;
        int before = events.getPendingCount();
        hooks.onFragmentDestroyed(page);
        TestSdk.drain();
        assertEquals(before + 1, events.getPendingCount());
        assertTrue(events.loadPending().toString().contains(Page.class.getName()));
    }

    @Test
    public void aDestroyedActivityRecordsItsScreen() throws Exception {
        TestSdk.start();
        EventSyncManager events = Apptimize.core.getExperimentManager().eventLog;
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        TestSdk.drain();
        int before = events.getPendingCount();
        controller.pause().stop().destroy();
        TestSdk.drain();
        assertEquals(before + 1, events.getPendingCount());
        assertTrue(events.loadPending().toString().contains(TextActivity.class.getName()));
    }
}
