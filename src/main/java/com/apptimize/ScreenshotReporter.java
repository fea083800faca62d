/*
 * Captures an activity's window, plus the root views of any tracked objects, into a bitmap,
 * encodes it as a frame and sends it with view data as JSON through the SettingsStore uploader.
 * The capture entry points call checkThread, return early unless the uploader is connected, and
 * hand the remaining work to the scheduler as runnables. sendScreenshot builds a full-frame
 * payload, sends it and then the device hierarchy, and only then advances captureCount. Failures
 * retry after 200 ms through the delayer or backoff timers. The shared fields captureCount,
 * targetCount, captured, uiSettled and enabled drive scheduleFinalize, which arms the delayer once
 * the UI has settled and the sent count reaches the target; reset restores most of them.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotReporter {
    static final String logTag = ScreenshotReporter.class.getSimpleName();
    private final Counters scheduler;
    private final ViewTracker viewSource;
    private final SettingsStore uploader;
    final FrameEncoder encoder;
    final TaskTimer delayer;
    /**
     * Placed in every built payload; JSONObject.put with a null value drops the key, so the key is
     * absent until setSessionId runs.
     */
    String sessionId = null;
    /**
     * Set by onUiSettled and cleared at each capture, so finalizing needs the UI to settle after
     * the latest capture.
     */
    private boolean uiSettled = false;
    /**
     * Number of full screenshots sent; zero makes captureWithHierarchy also submit the
     * first-capture runnables.
     */
    int captureCount = 0;
    /**
     * Stays -1 until setTargetCount reads it; captureCount starts at 0 and only grows, so -1 never
     * matches and finalizing waits for a real target.
     */
    private int targetCount = -1;
    /**
     * Becomes true after the first successful sendScreenshot; reset clears it.
     */
    private boolean captured = false;
    /**
     * Timer running SchedulerTask, used only when captureWithHierarchy fails.
     */
    private final TaskTimer backoff;
    /**
     * When false, captureWithHierarchy sends just the hierarchy and scheduleFinalize never arms;
     * readSettings may change it and reset sets it back to true.
     */
    private boolean enabled = true;
    /**
     * Key and message table looked up by index in payload building and logging; filled once by the
     * static block below.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // each character is XOR-ed with a key that repeats every five positions
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: key = 49; break;
                    case 1: key = 87; break;
                    case 2: key = 83; break;
                    case 3: key = 38; break;
                    default: key = 13; break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Each decoded entry is interned and stored at the same index as its encoded source,
            // so every lookup depends on array position.
            strings[index] = new String(chars).intern();
        }
    }

    /**
     * Both timers receive runnables holding this reporter while it is still being constructed; the
     * encoder's compression format comes from the scheduler.
     */
    public ScreenshotReporter(ViewTracker viewTracker, SettingsStore uploader, TimerProvider timerProvider, Counters scheduler) {
        this.viewSource = viewTracker;
        this.uploader = uploader;
        this.scheduler = scheduler;
        this.encoder = new FrameEncoder(scheduler.getCompressFormat());
        this.delayer = timerProvider.createTimer(new SchedulingRunnable(this, scheduler));
        this.backoff = timerProvider.createTimer(new SchedulerTask(this, scheduler));
    }

    /**
     * Allocates an ARGB_8888 bitmap the size of the default display, draws the activity's root
     * views, then each tracked object's root views, so later draws paint over earlier ones.
     */
    private Bitmap captureWindow(Activity activity) {
        Point displaySize;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        displaySize = new Point();
        display.getSize(displaySize);
        Bitmap bitmap = Bitmap.createBitmap(metrics, displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        encoder.draw(canvas, RootViews.of(activity));
        Iterator viewsIter = viewSource.getTrackedObjects().iterator();
        while (true) {
            if (!viewsIter.hasNext()) {
                return bitmap;
            }
            Object tracked = viewsIter.next();
            encoder.draw(canvas, RootViews.of(tracked));

        }
    }

    /**
     * Builds a JSON payload from the full encoding of the bitmap.
     */
    private JSONObject buildPayloadWithRenderer(Bitmap bitmap, boolean ignoreStatusBar, FrameEncoder encoder, int updateCursor, JSONArray nodeData) throws PayloadException {
        // Uses encodeFull, where buildPayloadFromBitmap uses encodeChanges and can return null.
        return buildPayload(encoder.encodeFull(bitmap, ignoreStatusBar), updateCursor, nodeData);
    }

    /**
     * Returns null whenever encodeChanges does, instead of building a payload.
     */
    JSONObject buildPayloadFromBitmap(Bitmap newBitmap, FrameEncoder renderer, int updateCursor, JSONArray nodeData) throws PayloadException {
        EncodedFrame frame = renderer.encodeChanges(newBitmap);
        if (null == frame) {
            return null;
        } else {
            return buildPayload(frame, updateCursor, nodeData);
        }

    }

    /**
     * Packs a constant pair, the cursor, the session id, optional node data in its own object, and
     * an image object with the encoded bytes, changed bounds, total size and a constant value;
     * JSON or IO failures are logged and rethrown as PayloadException so callers can reschedule.
     */
    private JSONObject buildPayload(EncodedFrame frame, int cursor, JSONArray nodeData) throws PayloadException {
        JSONObject object = null;
        try {
            object = new JSONObject();
            String encoded = ByteEncoder.encode(frame.data.toByteArray(), 0);
            object.put(strings[6], strings[14]);
            object.put(strings[7], cursor);
            object.put(strings[21], this.sessionId);
            // With null node data the wrapper object is left out entirely.
            if (null != nodeData) {
                object.put(strings[12], new JSONObject().put(strings[8], nodeData));
            }
            object.put(strings[13], new JSONObject().put(strings[10], encoded).put(strings[23], frame.bounds.left).put(strings[17], frame.bounds.right).put(strings[16], frame.bounds.top).put(strings[18], frame.bounds.bottom).put(strings[15], frame.totalWidth).put(strings[11], frame.totalHeight).put(strings[9], strings[22]));
        }
        catch (final JSONException e) {
            Logger.logWarningForced(logTag, strings[19], e);
            throw new PayloadException(this, null);
        }
        catch (final IOException e3) {
            Logger.logWarningForced(logTag, strings[20], e3);
            throw new PayloadException(this, null);
        }

        return object;
    }

    /**
     * Applies settings from the given configuration object.
     *
     * @param config the configuration JSON object
     */
    public void readSettings(final JSONObject config) {
        // Settings are ignored while the uploader is missing or disconnected.
        if (!this.isUploaderReady()) {
            return;
        }

        // Any failure, including a missing device object, is logged with the whole config and
        // leaves enabled unchanged.
        try {

            final JSONObject device = config.getJSONObject(strings[30]);
            if (device.has(strings[32])) {
                this.enabled = device.getBoolean(strings[29]);
            }

        }
        catch (final Exception e) {
            Logger.logWarning(logTag, strings[31] + config.toString(), e);
        }

    }

    public void initialize() {
        // Posts a ScreenshotReadyListener to the scheduler; the constructor does all other setup.
        scheduler.post(new ScreenshotReadyListener(this));
    }

    /**
     * A JSONException while building device info is logged and retried after 200 ms through the
     * delayer, which reruns SchedulingRunnable.
     */
    void sendViewHierarchy(Activity activity) {
        try {
            final JSONObject hierarchy = DeviceUtils.createDeviceInfoJson(activity, false);
            this.sendJson(hierarchy);

        }
        catch (JSONException ex) {
            Logger.logInfo(logTag, strings[5], ex);
            delayer.schedule(200);
        }
    }

    /**
     * Numbers the payload captureCount + 1, for example cursor 3 after two sends. The count and
     * captured flag advance only if building succeeds. Because sendJson swallows upload errors, a
     * failed upload still counts. A PayloadException leaves state untouched and retries through
     * the delayer.
     */
    void sendScreenshot(Activity thisActivity, Bitmap windowShot, JSONArray nodeData,
                                boolean ignoreStatusBar) {
        try {
            int nextCount = captureCount + 1;
            final JSONObject payload = buildPayloadWithRenderer(windowShot, ignoreStatusBar, this.encoder, nextCount, nodeData);
            this.sendJson(payload);
            sendViewHierarchy(thisActivity);
            captureCount = nextCount;
            captured = true;
        }
        catch (PayloadException ex) {
            delayer.schedule(200);
        }

    }

    /**
     * Collects view data and sends a notice if it is empty. It then either captures and queues
     * screenshot runnables or, when disabled, queues only the hierarchy runnable.
     */
    void captureWithHierarchy(Activity thisActivity) {
        scheduler.checkThread();

        if (!this.isUploaderReady())
            return;

        JSONArray nodeData;

        try {
            nodeData = this.viewSource.collectViewData(thisActivity);
            if (nodeData.length() == 0) {
                sendMessage(strings[27]);
            }

            // Cleared before capturing so finalizing waits for a fresh onUiSettled.
            this.uiSettled = false;
            if (enabled) {
                Bitmap windowShot = captureWindow(thisActivity);

                // On the first capture the bitmap also goes to ShotSaveRunnable and
                // FirstCaptureRunnable, submitted before the regular ScreenshotRunnable.
                if (captureCount == 0) {
                    this.scheduler.execute(new ShotSaveRunnable(this, thisActivity, windowShot));
                    this.scheduler.execute(new FirstCaptureRunnable(this, nodeData, thisActivity, windowShot));
                }

                this.scheduler.execute(new ScreenshotRunnable(this, thisActivity, windowShot, nodeData));
            } else {
                this.scheduler.execute(new HierarchyRunnable(this, thisActivity));
            }

        }
        catch (CaptureException ex) {
            Logger.logInfo(logTag, strings[25], ex);
            // Failures here retry through backoff, not the delayer.
            backoff.scheduleRetry(200);
        }
        catch (JSONException ex2) {
            Logger.logInfo(logTag, strings[26], ex2);
            backoff.scheduleRetry(200);
        }

    }

    /**
     * Arms the delayer for 250 ms only when all five conditions hold. For example, targetCount 3
     * and captureCount 3, with a settled UI and a sent screenshot, qualifies. Called from both
     * onUiSettled and setTargetCount, so whichever arrives last can trigger it.
     */
    private void scheduleFinalize() {
        if (
            captured &&
            this.uiSettled &&
            this.isUploaderReady() &&
            this.targetCount == this.captureCount &&
            enabled   // don't send if we have enabled == false
                ) {
            delayer.schedule(250);
        }

    }

    /**
     * Unlike captureWithHierarchy, this ignores enabled and never submits the first-capture
     * runnables; failures retry through the delayer.
     */
    void captureNow(Activity activity) {
        this.scheduler.checkThread();
        if (!this.isUploaderReady())
            return;

        try {
            Bitmap newBitmap = this.captureWindow(activity);
            JSONArray nodeData = this.viewSource.collectViewData(activity);
            if (nodeData.length() == 0) {
                sendMessage(strings[0]);
            }

            this.uiSettled = false;

            this.scheduler.execute(new ChangedScreenshotRunnable(this, newBitmap, nodeData));
        }
        catch (CaptureException ex) {
            Logger.logDebug(logTag, strings[1]);
            this.delayer.schedule(200);
        }
        catch (JSONException ex2) {
            Logger.logInfo(logTag, strings[2], ex2);
            this.delayer.schedule(200);
        }

    }

    public void onUiSettled() {
        this.uiSettled = true;
        this.scheduleFinalize();
    }

    /**
     * If the key is missing, targetCount keeps its previous value and no finalize check runs.
     */
    public void setTargetCount(JSONObject details) {
        try {
            this.targetCount = details.getInt(strings[3]);
            this.scheduleFinalize();

        }
        catch (JSONException e) {
            Logger.logWarning(logTag, strings[4], e);
        }
    }

    public void processUri(final URI uri) {
        // The URI is passed to a UriRunnable on the scheduler unparsed.
        scheduler.execute(new UriRunnable(this, uri));
    }

    /**
     * Drops the object when not connected; upload exceptions are logged, not thrown, so callers
     * cannot detect a failed send.
     */
    void sendJson(JSONObject object) {
        if (this.isUploaderReady()) {
            try {
                this.uploader.sendJson(object);
            }
            catch (Exception e) {
                Logger.logInfoForced(logTag, strings[28], e);
            }
        }

    }

    void sendMessage(String message) {
        // Same gating and error swallowing as sendJson, for plain notices.
        if (this.isUploaderReady()) {
            try {
                this.uploader.sendNotice(message);
            }
            catch (Exception e) {
                Logger.logInfoForced(logTag, strings[24], e);
            }
        }

    }

    public void setSessionId(String sessionId) {
        // checkThread runs first, as in the capture methods, before the id is stored for later
        // payloads.
        scheduler.checkThread();
        this.sessionId = sessionId;
    }

    public boolean isUploaderReady() {
        // False with no uploader or a disconnected one; gates capture, settings, sending and
        // finalizing.
        return this.uploader != null && this.uploader.isConnected();
    }

    /**
     * Leaves sessionId, uiSettled and the encoder untouched.
     */
    public void reset() {
        captureCount = 0;
        targetCount = -1;
        captured = false;
        enabled = true;
    }
}
