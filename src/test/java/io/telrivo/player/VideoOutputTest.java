/*
 * Checks captureFrame, whose reply comes later and is therefore awaited, and the hang monitor,
 * both end to end through view 1 and directly through HangMonitor.onTick with hand-picked uptimes.
 * The end-to-end hang test pairs SystemClock.sleep, which moves the clock while the main looper's
 * posted check stays unrun, with Thread.sleep, which gives the watchdog real time to act.
 */
package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Video output of the player view: frame capture, seek previews and the hang monitor. */
@RunWith(RobolectricTestRunner.class)
public class VideoOutputTest {
    @After
    public void disposeViews() {
        ViewHarness.disposeAll();
    }

    /** A view call whose reply comes later (worker threads); waits for it. */
    private static Object await(ViewHarness h, String method, Object args) throws InterruptedException {
        // The "no reply" sentinel tells a reply that has not arrived apart from a decoded null
        // result.
        AtomicReference<Object> out = new AtomicReference<>("no reply");
        h.dart.handleMessageFromDart(ViewHarness.METHODS, ViewHarness.CODEC.encodeMethodCall(new MethodCall(method, args)),
                reply -> out.set(reply == null ? "notImplemented" : ViewHarness.CODEC.decodeEnvelope(reply)));
        // Polls at most 100 times; each settle(50) sleeps 20 ms and advances the main looper 50
        // ms, so the wait ends after about 2 s of real time or 5 s of looper time.
        for (int i = 0; i < 100 && "no reply".equals(out.get()); i++) {
            ViewHarness.settle(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return out.get();
    }

    @Test
    public void captureFrameAnswersAJpegOfTheViewsSize() throws Exception {
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", ViewHarness.clip("clip").getPath()));
        ViewHarness.settle(600);
        // Sent on the platform-views channel as Flutter would send it, giving the view a 320x180
        // size.
        h.call("flutter/platform_views", "resize", Map.of("id", 1, "width", 320, "height", 180));
        // A maxWidth of 640 is above the view width and does not scale up, so the image stays
        // 320x180.
        byte[] jpeg = (byte[]) await(h, "captureFrame", Map.of("maxWidth", 640));
        assertNotNull(jpeg);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());
        // maxWidth below the view's width scales down, keeping the aspect.
        byte[] small = (byte[]) await(h, "captureFrame", Map.of("maxWidth", 160));
        Bitmap smallImage = BitmapFactory.decodeByteArray(small, 0, small.length);
        assertEquals(160, smallImage.getWidth());
        // 160 of 320 halves the width, so the height 180 becomes 90.
        assertEquals(90, smallImage.getHeight());
    }

    @Test
    public void mainThreadStallWritesAHangReportThatTheStoreReadsBack() throws Exception {
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", ViewHarness.clip("clip").getPath()));
        // The longer settle lets the monitor start ticking before the stall begins.
        ViewHarness.settle(1500);
        HangLog store = HangReportStore.INSTANCE.getReportStore(h.activity);
        assertEquals(0, store.readHangs().size());
        // Main is busy for 5 s: the clock moves on, but the monitor's posted check does not run.
        for (int i = 0; i < 5; i++) {
            SystemClock.sleep(1000);
            Thread.sleep(1000);
        }
        List<?> hangs = store.readHangs();
        assertEquals(1, hangs.size());
        // Each hang is a Kotlin Pair whose second value is the report's lines.
        List<?> lines = (List<?>) ((kotlin.Pair<?, ?>) hangs.get(0)).getSecond();
        String first = ((DiagLine) lines.get(0)).line;
        assertTrue(first, first.contains("stage=3s") && first.contains("blocked="));
        // Main runs again: the next tick records the recovery in the same report.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        lines = (List<?>) ((kotlin.Pair<?, ?>) store.readHangs().get(0)).getSecond();
        String last = ((DiagLine) lines.get(lines.size() - 1)).line;
        assertTrue(last, last.contains("stage=recovered"));
        h.view("dispose", null);
    }

    @Test
    public void hangStagesAtThreeAndTenSecondsAndALateTickCountsAsHealthy() {
        List<String> reports = new java.util.ArrayList<>();
        // Report writes keep only each report's last line; the stack supplier returns two frames,
        // so frame.b ends a hang report.
        HangMonitor monitor = new HangMonitor(DecoderState.INSTANCE, () -> false, task -> true,
                () -> List.of("frame.a", "frame.b"),
                (id, lines) -> {
                    List<?> all = (List<?>) lines;
                    reports.add(((DiagLine) all.get(all.size() - 1)).line);
                    return kotlin.Unit.INSTANCE;
                },
                (id, lines) -> kotlin.Unit.INSTANCE);
        monitor.lastUptimeMs = 10_000;
        // A tick 3 s late means the watchdog itself slept (device asleep): no hang, time rebased.
        monitor.onTick(13_000, 0, 3_000);
        assertEquals(0, reports.size());
        monitor.onTick(14_000, 0, 1_000);
        // Counted from the rebased 13_000, the tick at 16_000 is 3 s of stall and writes the first
        // report.
        monitor.onTick(16_000, 0, 1_000);
        assertEquals(1, reports.size());
        assertEquals("[hang]   at frame.b", reports.get(0));
        monitor.onTick(23_000, 0, 1_000);
        // By 24_000 the stall is past 10 s from 13_000, giving the second report.
        monitor.onTick(24_000, 0, 1_000);
        assertEquals(2, reports.size());
        // Moving lastUptimeMs to 24_500 marks main as having run, so the tick at 25_000 writes a
        // recovery report.
        monitor.lastUptimeMs = 24_500;
        monitor.onTick(25_000, 0, 1_000);
        assertEquals(3, reports.size());
        assertTrue(reports.get(2), reports.get(2).contains("stage=recovered"));
    }

    @Test
    public void captureFrameOfAViewWithNoSizeIsNull() throws Exception {
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", ViewHarness.clip("clip").getPath()));
        ViewHarness.settle(300);
        // Without a resize the view has no size, and with no maxWidth given the reply is null.
        assertNull(await(h, "captureFrame", Map.of()));
    }
}
