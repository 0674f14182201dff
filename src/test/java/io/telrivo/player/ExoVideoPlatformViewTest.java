package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The player view, created through the platform view registry as Flutter creates it. */
@RunWith(RobolectricTestRunner.class)
public class ExoVideoPlatformViewTest {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    private final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    private DartExecutor dart;

    private Object call(String channel, String method, Object args) {
        AtomicReference<Object> out = new AtomicReference<>("no reply");
        dart.handleMessageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, args)),
                reply -> out.set(reply == null ? "notImplemented" : CODEC.decodeEnvelope(reply)));
        shadowOf(Looper.getMainLooper()).idle();
        return out.get();
    }

    private void createView() {
        dart = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get()
                .getFlutterEngine().getDartExecutor();
        dart.setDartReceiver((channel, message, reply) -> {
            if (channel.equals("telrivo/exoplayer/event/1")) {
                events.add((Map<?, ?>) CODEC.decodeEnvelope(message));
            }
        });
        assertEquals(1, call("flutter/platform_views", "create",
                Map.of("id", 1, "viewType", "telrivo/exoplayer/view")));
        call("telrivo/exoplayer/event/1", "listen", null);
    }

    /** Lets clock time pass while the player's worker threads run. */
    private static void settle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private boolean sawState(String state) {
        return events.stream().anyMatch(e -> "state".equals(e.get("type")) && state.equals(e.get("state")));
    }

    @Test
    public void openedFilePlaysPausesAndReportsProgress() throws Exception {
        createView();
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
        call("telrivo/exoplayer/method/1", "open", Map.of("url", clip.getPath()));
        settle(1500);
        assertTrue(sawState("playing"));
        assertTrue(events.stream().anyMatch(e -> "progress".equals(e.get("type"))
                && ((Number) e.get("current")).doubleValue() > 0));
        call("telrivo/exoplayer/method/1", "pause", null);
        assertTrue(sawState("paused"));
        assertEquals("notImplemented", call("telrivo/exoplayer/method/1", "bogus", null));
        call("telrivo/exoplayer/method/1", "dispose", null);
    }

    @Test
    public void seekAndRateMoveTheReportedPosition() throws Exception {
        createView();
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
        call("telrivo/exoplayer/method/1", "open", Map.of("url", clip.getPath()));
        settle(1200);
        assertEquals(true, call("telrivo/exoplayer/method/1", "seek", Map.of("time", 30)));
        call("telrivo/exoplayer/method/1", "setRate", Map.of("rate", 2.0));
        events.clear();
        settle(1000);
        double current = events.stream().filter(e -> "progress".equals(e.get("type")))
                .mapToDouble(e -> ((Number) e.get("current")).doubleValue()).max().orElse(-1);
        assertTrue("position " + current, current >= 31.5 && current <= 32.5);
    }

    @Test
    public void missingFileEndsWithAnError() throws Exception {
        createView();
        String missing = new File(Files.createTempDirectory("none").toFile(), "gone.mp4").getPath();
        call("telrivo/exoplayer/method/1", "open", Map.of("url", missing));
        settle(1000);
        assertTrue(events.stream().anyMatch(e -> "finish".equals(e.get("type")) && missing.equals(e.get("error"))));
    }

    private static MediaFormat audio(String language) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        return format;
    }

    @Test
    public void tracksAreListedAndAudioTrackCanBeSelected() throws Exception {
        createView();
        File clip = File.createTempFile("tracks", ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
        DataSource source = DataSource.toDataSource(clip.getPath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[0]);
        ShadowMediaExtractor.addTrack(source, audio("en"), new byte[0]);
        ShadowMediaExtractor.addTrack(source, audio("de"), new byte[0]);
        call("telrivo/exoplayer/method/1", "open", Map.of("url", clip.getPath()));
        settle(1500);
        Map<?, ?> tracks = lastOfType("tracks");
        List<?> audio = (List<?>) tracks.get("audio");
        assertEquals(2, audio.size());
        assertEquals("de", ((Map<?, ?>) audio.get(1)).get("language"));
        assertEquals("0:0", tracks.get("currentAudioId"));
        assertEquals(10.0, ((Number) lastOfType("progress").get("total")).doubleValue(), 0.001);
        call("telrivo/exoplayer/method/1", "selectAudioTrack", Map.of("id", "1:0"));
        assertEquals("1:0", lastOfType("tracks").get("currentAudioId"));
        call("telrivo/exoplayer/method/1", "dispose", null);
    }

    private Map<?, ?> lastOfType(String type) {
        return events.stream().filter(e -> type.equals(e.get("type"))).reduce((a, b) -> b).orElseThrow();
    }
}
