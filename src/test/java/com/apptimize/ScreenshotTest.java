/*
 * Tests the screenshot path from activity capture to the dashboard. A paired dashboard must
 * receive the handshake and a screenshot, and only windows on screen are captured. FrameEncoder
 * turns bitmaps into full PNG frames or frames of the changed region, and the Base64 codec must
 * match the standard alphabet. Each test starts from a reset SDK; when a dashboard was opened,
 * tearDown goes offline, stops it and resets again. The frame tests use small white bitmaps, so
 * one set pixel gives a box whose numbers can be checked.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    /**
     * Set only by the paired test; tearDown checks it for null.
     */
    private TestDashboard dashboard;

    @Before
    public void setUp() {
        TestSdk.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (dashboard != null) {
            Apptimize.setOffline(true);
            dashboard.stop(1000);
            TestSdk.reset();
        }
    }

    /** Runs the main looper until the dashboard got the given message. */
    private void awaitMessage(String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper lets capture and send work posted to the main thread run
            // between polls. Each poll waits 20 ms, and messages that do not match are dropped.
            ShadowLooper.idleMainLooper();
            Map.Entry<WebSocket, String> message = dashboard.received.poll(20, TimeUnit.MILLISECONDS);
            if (message != null && expected.equals(message.getValue())) {
                return;
            }
        }
        // Reached only after 30 seconds without the expected message.
        fail("the dashboard did not receive " + expected);
    }

    @Test
    public void aPairedDashboardReceivesScreenshotsOfTheActivity() throws Exception {
        dashboard = TestDashboard.open();
        TestSdk.startPaired(dashboard);
        // Its messages have hidden keys (blank in this tree), so each collapses to its last field:
        // the handshake to its enrolment list, a screenshot to its image part.
        awaitMessage("{\"\":{\"enrolled\":[]}}");

        // Setting up an activity puts a window on screen, which the awaited screenshot message
        // follows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        awaitMessage("{\"\":{\"\":\"\"}}");

        TestSdk.drain();
        ScreenshotReporter reporter = Apptimize.viewTracker.recorder;
        // captureCount counts the frames sent. Capturing the same unchanged activity again must
        // not raise it, since identical pixels give no change frame.
        int sent = reporter.captureCount;
        assertTrue(sent > 0);
        reporter.captureNow(activity); // what the delayer runs; on the main thread it sends at once
        assertEquals("an unchanged screen sends no change frame", sent, reporter.captureCount);
    }

    @Test
    public void onlyWindowsOnScreenAreCaptured() {
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        // A set-up activity has a laid-out root with a positive width.
        assertTrue(RootViews.of(shown).getWidth() > 0);
        try {
            // An activity that is only created has no laid-out window, so RootViews throws
            // CaptureException.
            RootViews.of(Robolectric.buildActivity(Activity.class).create().get());
            fail("a window not laid out yet");
        } catch (CaptureException expected) {
        }
        View hidden = new View(shown);
        // A view that was never attached gives null rather than an exception.
        assertNull("a view off screen is left out", RootViews.of((Object) hidden));
    }

    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Opaque white, so any pixel set in a test stands out as a change.
        bitmap.eraseColor(0xFFFFFFFF);
        return bitmap;
    }

    @Test
    public void aFullFrameDecodesBackToTheScreen() throws Exception {
        Bitmap screen = image(10, 8);
        screen.setPixel(3, 4, 0xFF112233);
        // encodeFull covers the whole bitmap, so the bounds run from 0,0 to 10,8.
        EncodedFrame frame = new FrameEncoder(Bitmap.CompressFormat.PNG).encodeFull(screen, false);
        assertEquals(new Rect(0, 0, 10, 8), frame.bounds);

        // as the payload carries it: Base64 text, decoded here by the codec's own decoding stream
        String text = ByteEncoder.encode(frame.data.toByteArray(), 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Base64OutputStream decoder = new Base64OutputStream(bytes, 0);
        decoder.write(text.getBytes(StandardCharsets.US_ASCII));
        decoder.close();
        byte[] png = bytes.toByteArray();
        // The decoded PNG must keep the size, the set pixel at (3,4) and the white neighbour at
        // (4,4).
        Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(10, back.getWidth());
        assertEquals(8, back.getHeight());
        assertEquals(0xFF112233, back.getPixel(3, 4));
        assertEquals(0xFFFFFFFF, back.getPixel(4, 4));
    }

    @Test
    public void changeFramesCarryOnlyTheChangedBox() {
        FrameEncoder encoder = new FrameEncoder(Bitmap.CompressFormat.PNG);
        Bitmap first = image(10, 8);
        // The first change frame has no base to compare against, so it covers the whole 10 by 8
        // bitmap. An identical bitmap after it then gives null.
        assertEquals("no earlier frame: all of it", new Rect(0, 0, 10, 8), encoder.encodeChanges(first).bounds);
        assertNull(encoder.encodeChanges(image(10, 8)));

        Bitmap changed = image(10, 8);
        changed.setPixel(3, 4, 0xFF000000);
        changed.setPixel(6, 2, 0xFF000000);
        EncodedFrame frame = encoder.encodeChanges(changed);
        // Pixels (3,4) and (6,2) give a box with left 3, top 2, right 7 and bottom 5, where right
        // and bottom are exclusive, so the part is 4 wide and 3 high.
        assertEquals(new Rect(3, 2, 7, 5), frame.bounds);
        // The full size travels with the part so that the receiver can place it.
        assertEquals(10, frame.totalWidth);
        assertEquals(8, frame.totalHeight);
        Bitmap part = BitmapFactory.decodeByteArray(frame.data.toByteArray(), 0, frame.data.size());
        assertEquals(4, part.getWidth());
        // Screen pixel (3,4) becomes part pixel (0,2): 3 minus left 3, and 4 minus top 2.
        assertEquals(0xFF000000, part.getPixel(0, 2));

        Bitmap corner = changed.copy(Bitmap.Config.ARGB_8888, true);
        // Compared with the previous frame, changed, only (0,0) differs, so the box is 1 by 1 at
        // the corner; the earlier changes are already in the base.
        corner.setPixel(0, 0, 0xFF000000);
        assertEquals(new Rect(0, 0, 1, 1), encoder.encodeChanges(corner).bounds);
        assertEquals("a new size is sent whole", new Rect(0, 0, 5, 5), encoder.encodeChanges(image(5, 5)).bounds);
        // encodeFull replaces the base, so an identical copy of changed then yields null.
        encoder.encodeFull(changed, false);
        assertNull("a full frame is the base of the next change", encoder.encodeChanges(changed.copy(Bitmap.Config.ARGB_8888, false)));
    }

    private static byte[] decode(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Base64OutputStream decoder = new Base64OutputStream(bytes, 0);
        decoder.write(text.getBytes(StandardCharsets.US_ASCII));
        decoder.close();
        return bytes.toByteArray();
    }

    @Test
    public void base64StreamEncodesAndDecodesAsTheStandardAlphabet() throws Exception {
        // Lengths 0 to 5 cover every remainder modulo a three-byte block, twice each, so both
        // padded and unpadded endings are checked.
        for (int length = 0; length <= 5; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                // 250 minus 61 per index, cast to byte, gives varied values, several above 127, so
                // the sign of each byte matters.
                data[i] = (byte) (250 - 61 * i);
            }
            String text = ByteEncoder.encode(data, 0);
            assertEquals(Base64.getEncoder().encodeToString(data), text);
            assertArrayEquals(data, decode(text));
        }
        byte[] large = new byte[60];
        Arrays.fill(large, (byte) 0xFB);
        // Sixty bytes encode to 80 symbols. With 8 as the flag, the first newline falls at index
        // 76, so the text spans two lines.
        String lines = ByteEncoder.encode(large, 8);
        assertEquals("lines break after 76 symbols", 76, lines.indexOf('\n'));
        assertArrayEquals("white space is skipped", large, decode(lines));
        try {
            decode("AB*D");
            fail("a symbol outside the alphabet");
        } catch (IOException expected) {
        }
        try {
            decode("QUJD" + "QQ");
            fail("input cut inside a block");
        } catch (IOException expected) {
        }
    }
}
