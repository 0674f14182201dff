package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The player view, created through the platform view registry as Flutter creates it. */
@RunWith(RobolectricTestRunner.class)
public class ExoVideoPlatformViewTest {
    @Test
    public void openedFilePlaysPausesAndReportsProgress() throws Exception {
        ViewHarness h = new ViewHarness();
        File clip = ViewHarness.clip("clip");
        h.view("open", Map.of("url", clip.getPath()));
        ViewHarness.settle(1500);
        assertTrue(h.sawState("playing"));
        assertTrue(h.events.stream().anyMatch(e -> "progress".equals(e.get("type"))
                && ((Number) e.get("current")).doubleValue() > 0));
        h.view("pause", null);
        assertTrue(h.sawState("paused"));
        assertEquals("notImplemented", h.view("bogus", null));
        h.view("dispose", null);
    }

    @Test
    public void seekAndRateMoveTheReportedPosition() throws Exception {
        ViewHarness h = new ViewHarness();
        File clip = ViewHarness.clip("clip");
        h.view("open", Map.of("url", clip.getPath()));
        ViewHarness.settle(1200);
        assertEquals(true, h.view("seek", Map.of("time", 30)));
        h.view("setRate", Map.of("rate", 2.0));
        h.events.clear();
        ViewHarness.settle(1000);
        double current = h.events.stream().filter(e -> "progress".equals(e.get("type")))
                .mapToDouble(e -> ((Number) e.get("current")).doubleValue()).max().orElse(-1);
        assertTrue("position " + current, current >= 31.5 && current <= 32.5);
    }

    @Test
    public void missingFileEndsWithAnError() throws Exception {
        ViewHarness h = new ViewHarness();
        String missing = new File(Files.createTempDirectory("none").toFile(), "gone.mp4").getPath();
        h.view("open", Map.of("url", missing));
        ViewHarness.settle(1000);
        assertTrue(h.events.stream().anyMatch(e -> "finish".equals(e.get("type")) && missing.equals(e.get("error"))));
    }

    private static MediaFormat audio(String language) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        return format;
    }

    @Test
    public void tracksAreListedAndAudioTrackCanBeSelected() throws Exception {
        ViewHarness h = new ViewHarness();
        File clip = ViewHarness.clip("tracks");
        DataSource source = DataSource.toDataSource(clip.getPath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[0]);
        ShadowMediaExtractor.addTrack(source, audio("en"), new byte[0]);
        ShadowMediaExtractor.addTrack(source, audio("de"), new byte[0]);
        h.view("open", Map.of("url", clip.getPath()));
        ViewHarness.settle(1500);
        Map<?, ?> tracks = h.lastOfType("tracks");
        List<?> audio = (List<?>) tracks.get("audio");
        assertEquals(2, audio.size());
        assertEquals("de", ((Map<?, ?>) audio.get(1)).get("language"));
        assertEquals("0:0", tracks.get("currentAudioId"));
        assertEquals(10.0, ((Number) h.lastOfType("progress").get("total")).doubleValue(), 0.001);
        h.view("selectAudioTrack", Map.of("id", "1:0"));
        assertEquals("1:0", h.lastOfType("tracks").get("currentAudioId"));
        h.view("dispose", null);
    }
}
