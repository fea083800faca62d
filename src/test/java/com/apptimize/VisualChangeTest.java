/*
 * Runs the visual change engine end to end on a Robolectric device. Each test starts the SDK
 * through TestSdk, registers a maxLines binding, builds an activity, then sends a bundle through a
 * paired dashboard socket, a config event or straight to the settings listener, and polls with
 * await until the view shows the value. Bundles are built from the live view tree, so their paths
 * fit the views under test. Further tests cover screens for dialogs and fragments, screen records
 * on destruction, image downloads from a local HTTP server and show and hide events. tearDown
 * resets the SDK's static state and stops the dashboard after each test.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VisualChangeTest {
    /**
     * Its TextView starts with maxLines 5, the original value that tests expect back once a change
     * is removed.
     */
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

    /**
     * The annotation marks this activity as one that may change when explicit enabling is
     * required.
     */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends TextActivity {
    }

    private TestDashboard dashboard;

    /**
     * The reset runs after every test because the SDK's facade keeps its state in static fields.
     */
    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        if (dashboard != null) {
            dashboard.stop(1000);
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Each loop round drains the SDK executors and the main looper, so work the condition
        // waits on keeps moving; the assertion fails the test once 10 seconds pass.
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
     * prefixes (blank here), so this one names them.
     */
    static void bindMaxLines() {
        hooks().register(Binding.create("maxLines", PropertyKind.NUMERIC,
                new IntegerNumberConverter(),
                ReflectiveAccessor.create(TextView.class, Integer.TYPE, "maxLines", "getMaxLines", "setMaxLines")));
    }

    /** A bundle setting maxLines on the view: one pattern per level from the screen down to the view. */
    static JSONObject bundle(JSONObject screen, View view, int value) throws Exception {
        return bundle(screen, view.getRootView(), view, value);
    }

    /**
     * Trace for a root FrameLayout whose direct child is text: the loop adds one empty object for
     * text, stops when it reaches the root, and the path becomes screen pattern, one empty
     * pattern, then the TextView class pattern.
     */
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
        // startPaired marks the app debuggable and points the server URL at the dashboard, so the
        // SDK opens a socket and peer becomes non-null.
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
        // Closing the socket ends the dashboard session, and the view must return to its original
        // 5.
        dashboard.peer.close();
        await(maxLines(activity.text, 5));
    }

    @Test
    public void aConfigChangeShowsOnceTheExperimentsChange() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        // The config carries version 1 and one rule whose experiment is the same bundle a
        // dashboard would send.
        JSONObject config = new JSONObject().put("version", 1).put("rules", new JSONArray()
                .put(new JSONObject().put("experiment", bundle(screen(TextActivity.class), activity.text, 2))));
        ExperimentManager experiments = Apptimize.core.getExperimentManager();
        experiments.queueEvent(ConfigEvent.fromJson(config, Apptimize.configProvider), "url", null, false);
        TestSdk.drain();
        // The merge stops at the null jsBridge (its reflective names are hidden strings, blank here) before the
        // sync's end tells the experiment listeners: tell them as it does.
        new ExperimentsProcessedNotifier(experiments).run();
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
        // A second bundle for the same view replaces the first: 3 shows instead of 2, not as well
        // as it.
        preview(message(bundle(screen(TextActivity.class), activity.text, 3)));
        await(maxLines(activity.text, 3));
        preview(message());
        await(maxLines(activity.text, 5));
    }

    @Test
    public void inSinglePassModeAChangeWithNoBindingEndsThePass() throws Exception {
        TestSdk.start();
        bindMaxLines();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        JSONObject unbound = bundle(screen(TextActivity.class), activity.text, 2);
        unbound.getJSONArray("records").getJSONObject(0).put("property", "missing");
        // Debug logging on, so that a failed update task shows in the log.
        SdkConfig.singlePass = true;
        Debug.enabled = true;
        try {
            preview(message(unbound));
            TestSdk.drain();
            // Delayed main-thread tasks are run too, so a failure scheduled for later still shows
            // before the asserts.
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        } finally {
            SdkConfig.singlePass = false;
            Debug.enabled = false;
        }
        assertEquals(5, activity.text.getMaxLines());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable instanceof NullPointerException));
    }

    @Test
    public void withExplicitEnablingOnlyMarkedActivitiesChange() throws Exception {
        // Both activities get a bundle, yet only the annotated one changes, and the plain one
        // reports no view data at all.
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
        // The activity's own text keeps 5 because the bundle's screen pattern names the dialog,
        // not the activity.
        assertEquals(5, activity.text.getMaxLines());
        assertTrue(Apptimize.viewTracker.getTrackedObjects().contains(dialog));
        // After release and a drain the dialog is no longer tracked, leaving the tracked set
        // empty.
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
        // The app writes 7 directly; the hook then reapplies the change, so the view goes back to
        // 2.
        activity.text.setMaxLines(7);
        // What the hook engine runs after the app called the bound setter.
        SdkConfig config = Apptimize.viewTracker.sdkConfig;
        Method setter = TextView.class.getMethod("setMaxLines", Integer.TYPE);
        new BindingHook(config, config.getHookRegistry().find(activity.text, "maxLines"), setter)
                .invoke(setter, activity.text, new Object[]{7});
        await(maxLines(activity.text, 2));
    }

    /** What the window's next frame does after a view scrolled (Robolectric draws no frames). */
    static void scroll(Activity activity) throws Exception {
        // dispatchOnScrollChanged is not public, so it is reached through reflection and then the
        // SDK's work is drained.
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
        // Adding the view and draining is not enough: it keeps 5 until the window reports a
        // scroll.
        assertEquals(5, added.getMaxLines());
        scroll(activity);
        await(maxLines(added, 2));
    }

    @Test
    public void aResumedActivityGetsChangesAgain() throws Exception {
        TestSdk.start();
        bindMaxLines();
        // The calls leave first resumed for the second time and second destroyed; the change must
        // still reach first.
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

    /**
     * A plain class whose instances are passed to the fragment callbacks as the fragment.
     */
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
        // Attaching the page and giving it root makes it a screen whose tree starts at root, so
        // the bundle's path is page pattern, one empty pattern, then TextView.
        hooks.onFragmentAttached(page, activity);
        hooks.onFragmentViewCreated(page, root);
        preview(message(bundle(screen(Page.class), root, text, 2)));
        await(maxLines(text, 2));
        assertEquals(5, activity.text.getMaxLines());
        // A later scroll does not undo the fragment's change: the text stays at 2.
        scroll(activity);
        assertEquals(2, text.getMaxLines());

        EventSyncManager events = Apptimize.core.getExperimentManager().eventLog;
        int before = events.getPendingCount();
        // Destroying the fragment adds exactly one pending event, and that event names the Page
        // class.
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
        // Taking the activity through pause, stop and destroy adds exactly one pending event
        // naming the activity class.
        controller.pause().stop().destroy();
        TestSdk.drain();
        assertEquals(before + 1, events.getPendingCount());
        assertTrue(events.loadPending().toString().contains(TextActivity.class.getName()));
    }

    static HookRegistry hooks() {
        return Apptimize.viewTracker.sdkConfig.getHookRegistry();
    }

    @Test
    public void aRatingBarTintChangeTakesOnlyColours() throws Exception {
        TestSdk.start();
        RatingBar bar = new RatingBar(TestSdk.app());
        final Binding<?, ?, ?> tint = hooks().find(bar, "progressTintList");
        // A string inside the colour array makes the converter throw JSONException before any
        // setter runs.
        assertThrows(JSONException.class, () -> tint.setValue(bar, new JSONArray("[\"red\",0,0,255]")));
        // A colour converts; the blank setter name then leaves the bar's tint as it is.
        tint.setValue(bar, new JSONArray("[1,2,3,255]"));
    }

    public static class ImageActivity extends Activity {
        ImageView image;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            image = new ImageView(this);
            setContentView(image);
        }
    }

    /** Serves a 3 x 2 PNG image at /image.png and counts the requests. */
    static HttpServer imageServer(AtomicInteger requests) throws Exception {
        // The PNG is encoded once; the server binds port 0 so a free port is chosen, answers every
        // path with those bytes and counts each request.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    static JSONObject imageBundle(ImageView image, String url) throws Exception {
        JSONObject bundle = bundle(screen(ImageActivity.class), image, 0);
        bundle.getJSONArray("records").getJSONObject(0).put("property", "imageDrawable").put("value", url);
        return bundle;
    }

    @Test
    public void anImageChangeShowsTheServedBitmapAndAnImageNotFetchedIsLeft() throws Exception {
        HttpServer server = imageServer(new AtomicInteger());
        String unreachable;
        // The socket is closed when the try block ends, so the URL points at a port nothing
        // listened on at that moment.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.png";
        }
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
        try {
            dashboard = TestDashboard.open();
            TestSdk.startPaired(dashboard);
            // The shipped binding derives its getter and setter names from hidden prefixes (blank here), so this
            // one names them; its converter and drawable adapter are the shipped ones.
            Binder binder = ((DrawableRegistry) DrawableVisitors.context).register("imageDrawable");
            hooks().register(Binding.create("imageDrawable", PropertyKind.DRAWABLE,
                    new DrawableSourceConverter(Apptimize.viewTracker.pageHost), new ViewPropertyAdapter<>(binder,
                            ReflectiveAccessor.create(ImageView.class, Drawable.class, "imageDrawable",
                                    "getDrawable", "setImageDrawable"))));
            final ImageView image = Robolectric.buildActivity(ImageActivity.class).setup().get().image;
            await(() -> dashboard.peer != null);
            // An image that could not be fetched is the binding's logged error, and the view keeps its drawable.
            dashboard.peer.send(message(imageBundle(image, unreachable)).toString());
            final String gone = unreachable;
            // The failed fetch shows up as a logged JSONException whose message ends with the
            // unreachable URL, and the image stays null.
            await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.throwable instanceof JSONException
                    && log.throwable.getMessage().endsWith(gone)));
            assertNull(image.getDrawable());

            dashboard.peer.send(message(imageBundle(image, url)).toString());
            await(() -> image.getDrawable() instanceof BitmapDrawable);
            // The served PNG is 3 pixels wide, so a width of 3 proves the bitmap came from the
            // server.
            assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            // The stored image is named to the dashboard in a notice.
            Map<String, Boolean> told = new ConcurrentHashMap<>();
            await(() -> {
                // Each message the dashboard received is drained, and its body field recorded; the
                // wait ends once a body equals the served URL, and the unreachable URL must never
                // appear.
                for (Map.Entry<WebSocket, String> sent; (sent = dashboard.received.poll()) != null; ) {
                    told.put(new JSONObject(sent.getValue()).optString("body"), true);
                }
                return told.containsKey(url);
            });
            assertFalse(told.containsKey(unreachable));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noImageIsFetchedWhileOffline() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = imageServer(requests);
        try {
            TestSdk.start();
            ImageView image = Robolectric.buildActivity(ImageActivity.class).setup().get().image;
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
            // While offline, applying the preview on the main thread and draining must make no
            // request at all.
            Apptimize.setOffline(true);
            preview(message(imageBundle(image, url)));
            // The preview is applied on the main thread, which queues the download.
            ShadowLooper.idleMainLooper();
            TestSdk.drain();
            assertEquals(0, requests.get());
            Apptimize.setOffline(false);
            // Back online, a URL differing by its query string is sent, and exactly one request
            // must follow.
            preview(message(imageBundle(image, url + "?again")));
            await(() -> requests.get() == 1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aChangeWaitingForAnImageAlreadyDownloadedGoesOn() throws Exception {
        ResourceLoader.EventLog log = (message, tag, args) -> { };
        // The loader gets nulls and a no-op log, since only the latch bookkeeping is under test.
        ResourceLatchTracker downloads = new ResourceLatchTracker(new ResourceLoader(null, log, log, null, null, null), null);
        URI uri = new URI("http://127.0.0.1/image.png");
        // The download is completed before anyone waits, so the wait must return at once instead
        // of blocking.
        downloads.completeDownload(uri);
        Thread waiter = new Thread(() -> downloads.awaitDownload(uri));
        // A daemon thread cannot keep the JVM alive if the wait hangs; the 5-second join bounds
        // the test.
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void aViewsShowAndHideRecordsAreTrackedWhenItAppearsAndGoes() throws Exception {
        TestSdk.start();
        bindMaxLines();
        final Map<String, Integer> events = new ConcurrentHashMap<>();
        Apptimize.core.getExperimentManager().addEventListener(new EventListener() {
            @Override
            public void onTick(long timerId) {
            }

            @Override
            public void onEvent(String name, EventSource source, Map<String, Object> properties) {
                // Every tracked event is counted under its name.
                events.merge(name, 1, Integer::sum);
            }
        });
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        FrameLayout content = (FrameLayout) activity.text.getParent();
        TextView added = new TextView(activity);
        content.addView(added);
        // Every record's event is tracked each time its view's changes are applied; a show or hide record's also when
        // the view appears or goes. Their type names are hidden (blank here), so a record of no type is both.
        JSONObject records = bundle(screen(TextActivity.class), added, 2).put("records", new JSONArray()
                .put(new JSONObject().put("event", "both"))
                .put(new JSONObject().put("type", "other").put("event", "any")));
        JSONArray path = records.getJSONArray("");
        // Index 1 picks the added view, the second child of the content frame, instead of the
        // original text at index 0.
        path.getJSONObject(path.length() - 1).put("index", 1);
        preview(message(bundle(screen(TextActivity.class), activity.text, 2), records));
        await(maxLines(activity.text, 2));
        // No event fires yet, because the added view has not had its changes applied.
        assertFalse(events.containsKey("both"));

        scroll(activity);
        // After the scroll, both has fired once more than any (for its view appearing); after
        // removal and another scroll, twice more (once more for its view going).
        assertEquals(1, events.get("both") - events.get("any"));
        content.removeView(added);
        scroll(activity);
        assertEquals(2, events.get("both") - events.get("any"));
    }
}
