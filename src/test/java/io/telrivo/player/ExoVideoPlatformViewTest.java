/*
 * Drives the player view through ViewHarness calls and checks the events it records: playback
 * state, progress, track lists, finish and error reports, fast opens of preloaded items, subtitle
 * selection, tunneling and dispose. Each test builds a fresh harness, opens a clip or URL, lets
 * time pass with settle, then inspects the recorded events or the call results. Media tracks come
 * from ShadowMediaExtractor entries registered per data source. Network items come from a local
 * HttpServer that each test stops in a finally block.
 */
package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The player view, created through the platform view registry as Flutter creates it. */
@RunWith(RobolectricTestRunner.class)
public class ExoVideoPlatformViewTest {
    /**
     * Runs after every test to dispose all views the harness created, so one test's views cannot
     * add events to the next test.
     */
    @After
    public void disposeViews() {
        ViewHarness.disposeAll();
    }

    @Test
    public void openedFilePlaysPausesAndReportsProgress() throws Exception {
        ViewHarness h = new ViewHarness();
        File clip = ViewHarness.clip("clip");
        h.view("open", Map.of("url", clip.getPath()));
        // 1500 ms is the wait allowed for the view to reach a playing state and report progress
        // with a positive current time.
        ViewHarness.settle(1500);
        assertTrue(h.sawState("playing"));
        assertTrue(h.events.stream().anyMatch(e -> "progress".equals(e.get("type"))
                && ((Number) e.get("current")).doubleValue() > 0));
        h.view("pause", null);
        assertTrue(h.sawState("paused"));
        // A method name the view does not know yields the call result notImplemented.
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
        // Clearing here keeps progress events from before the seek out of the maximum taken below.
        h.events.clear();
        ViewHarness.settle(1000);
        double current = h.events.stream().filter(e -> "progress".equals(e.get("type")))
                .mapToDouble(e -> ((Number) e.get("current")).doubleValue()).max().orElse(-1);
        // Seeking to 30 s and then playing at rate 2.0 for about 1 s should reach about 32 s, so
        // the window is 32 plus or minus 0.5.
        assertTrue("position " + current, current >= 31.5 && current <= 32.5);
    }

    @Test
    public void missingFileEndsWithAnError() throws Exception {
        ViewHarness h = new ViewHarness();
        // The temp directory exists but gone.mp4 in it is never created, so the finish event must
        // carry that exact path as its error.
        String missing = new File(Files.createTempDirectory("none").toFile(), "gone.mp4").getPath();
        h.view("open", Map.of("url", missing));
        ViewHarness.settle(1000);
        assertTrue(h.events.stream().anyMatch(e -> "finish".equals(e.get("type")) && missing.equals(e.get("error"))));
    }

    private static MediaFormat audio(String language) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        // KEY_DURATION is in microseconds: 10,000,000 gives the progress total of 10.0 seconds
        // asserted in the track test.
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        return format;
    }

    @Test
    public void tracksAreListedAndAudioTrackCanBeSelected() throws Exception {
        ViewHarness h = new ViewHarness();
        File clip = ViewHarness.clip("tracks");
        DataSource source = DataSource.toDataSource(clip.getPath());
        // One video and two audio tracks are registered for the clip, so the audio list has two
        // entries with the second one German.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[0]);
        ShadowMediaExtractor.addTrack(source, audio("en"), new byte[0]);
        ShadowMediaExtractor.addTrack(source, audio("de"), new byte[0]);
        h.view("open", Map.of("url", clip.getPath()));
        ViewHarness.settle(1500);
        Map<?, ?> tracks = h.lastOfType("tracks");
        List<?> audio = (List<?>) tracks.get("audio");
        assertEquals(2, audio.size());
        assertEquals("de", ((Map<?, ?>) audio.get(1)).get("language"));
        // The first audio track starts out selected, and selecting id 1:0 must be reflected in the
        // next tracks event.
        assertEquals("0:0", tracks.get("currentAudioId"));
        assertEquals(10.0, ((Number) h.lastOfType("progress").get("total")).doubleValue(), 0.001);
        h.view("selectAudioTrack", Map.of("id", "1:0"));
        assertEquals("1:0", h.lastOfType("tracks").get("currentAudioId"));
        h.view("dispose", null);
    }

    /** Serves 4096 zero bytes for every path on a local port; the caller stops it. */
    private static HttpServer server() throws Exception {
        // Port 0 lets the system choose a free port, which served reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length matches the 4096 bytes written, so every request gets a complete
            // body.
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[4096]);
            }
        });
        server.start();
        return server;
    }

    /**
     * Builds the item URL and registers one H.264 video track with the given duration for that
     * URL, which becomes the progress total when the item is opened.
     */
    private static String served(HttpServer server, String name, long durationUs) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), video, new byte[0]);
        return url;
    }

    private long count(ViewHarness h, String type) {
        return h.events.stream().filter(e -> type.equals(e.get("type"))).count();
    }

    @Test
    public void preloadedItemIsOpenedFastAtTheItemBoundary() throws Exception {
        HttpServer server = server();
        try {
            ViewHarness h = new ViewHarness();
            // first lasts 2 s, so settling 2.5 s after the preload reaches its end.
            String first = served(server, "first.mp4", 2_000_000L);
            String second = served(server, "second.mp4", 5_000_000L);
            h.view("open", Map.of("url", first));
            ViewHarness.settle(500);
            h.view("preloadNext", Map.of("url", second));
            ViewHarness.settle(2500);
            // Paused at the end of the first item: finish without error, and play re-sends it.
            Map<?, ?> finish = h.lastOfType("finish");
            assertNull(finish.get("error"));
            assertEquals(1, count(h, "finish"));
            h.view("play", null);
            // Calling play at the end of the item sends finish again, so the count goes from 1 to
            // 2.
            assertEquals(2, count(h, "finish"));
            // Opening the preloaded URL reports fast true, then plays second with its 5.0 s total
            // and a position between 0.5 and 2.0 s.
            assertEquals(Map.of("fast", true), h.view("open", Map.of("url", second)));
            ViewHarness.settle(1500);
            assertEquals("playing", h.lastOfType("state").get("state"));
            Map<?, ?> progress = h.lastOfType("progress");
            assertEquals(5.0, ((Number) progress.get("total")).doubleValue(), 0.001);
            double current = ((Number) progress.get("current")).doubleValue();
            assertTrue("position " + current, current > 0.5 && current < 2.0);
            // Nothing more was queued: a second open of the same url is a cold one.
            assertEquals(Map.of("fast", false), h.view("open", Map.of("url", second)));
            h.view("dispose", null);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileAndSidecarSubtitlesAreTextTracksThatCanBeSelected() throws Exception {
        ViewHarness h = new ViewHarness();
        File clip = ViewHarness.clip("subs");
        File srt = File.createTempFile("side", ".srt");
        DataSource source = DataSource.toDataSource(clip.getPath());
        // The clip has one embedded WebVTT track and the open call adds one sidecar SRT. Two
        // subtitle entries are expected: the embedded one first with its language, then the
        // sidecar one titled by its label.
        ShadowMediaExtractor.addTrack(source, audio("en"), new byte[0]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createSubtitleFormat("text/vtt", "en"), new byte[0]);
        h.view("open", Map.of("url", clip.getPath(),
                "subtitles", List.of(Map.of("url", srt.getPath(), "language", "fr", "label", "French"))));
        ViewHarness.settle(1000);
        List<?> subtitles = (List<?>) h.lastOfType("tracks").get("subtitle");
        assertEquals(2, subtitles.size());
        assertEquals("en", ((Map<?, ?>) subtitles.get(0)).get("language"));
        assertEquals("French", ((Map<?, ?>) subtitles.get(1)).get("title"));
        h.view("selectSubtitleTrack", Map.of("id", "1:0"));
        assertEquals("1:0", h.lastOfType("tracks").get("currentSubtitleId"));
        // Selecting a subtitle leaves the audio selection at 0:0.
        assertEquals("0:0", h.lastOfType("tracks").get("currentAudioId"));
        h.view("selectSubtitleTrack", Map.of("id", "__off__"));
        // __off__ turns subtitles off, which shows as a null currentSubtitleId.
        assertNull(h.lastOfType("tracks").get("currentSubtitleId"));
        // An id past the text groups is ignored; a real one turns subtitles back on.
        int sent = h.events.size();
        h.view("selectSubtitleTrack", Map.of("id", "2:0"));
        // An unchanged event count shows that the ignored id sent no tracks event at all.
        assertEquals(sent, h.events.size());
        h.view("selectSubtitleTrack", Map.of("id", "0:0"));
        assertEquals("0:0", h.lastOfType("tracks").get("currentSubtitleId"));
        h.view("dispose", null);
    }

    @Test
    public void playOrPauseTogglesAndTunnelingReselectsOnlyOnChange() throws Exception {
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", ViewHarness.clip("toggle").getPath()));
        ViewHarness.settle(600);
        h.view("playOrPause", null);
        assertEquals("paused", h.lastOfType("state").get("state"));
        h.view("playOrPause", null);
        // Two playOrPause calls flip the view from playing to paused and back.
        assertEquals("playing", h.lastOfType("state").get("state"));
        long tracks = count(h, "tracks");
        h.view("setTunneling", Map.of("enabled", true));
        // The first enable of tunneling sends exactly one new tracks event, and a repeat with the
        // same value sends none.
        assertEquals(tracks + 1, count(h, "tracks"));
        h.view("setTunneling", Map.of("enabled", true));
        assertEquals(tracks + 1, count(h, "tracks"));
        h.view("dispose", null);
    }

    @Test
    public void disposeReleasesThePlayerAndDetachesTheChannels() throws Exception {
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", ViewHarness.clip("gone").getPath()));
        ViewHarness.settle(600);
        // dispose answers null. After it, 1.2 s pass with no events, and a later play call gets
        // notImplemented.
        assertEquals(null, h.view("dispose", null));
        h.events.clear();
        ViewHarness.settle(1200);
        assertTrue("events after dispose: " + h.events, h.events.isEmpty());
        assertEquals("notImplemented", h.view("play", null));
        // Flutter's own dispose of the view afterwards finds it already released.
        h.call("flutter/platform_views", "dispose", Map.of("id", 1));
        ViewHarness.settle(200);
        assertTrue(h.events.isEmpty());
    }

    @Test
    public void unqueuedOrOtherUrlOpensCold() throws Exception {
        HttpServer server = server();
        try {
            ViewHarness h = new ViewHarness();
            // a.mp4 lasts 1 s, so settling 1.2 s ends it with exactly one finish event.
            String first = served(server, "a.mp4", 1_000_000L);
            String second = served(server, "b.mp4", 4_000_000L);
            String third = served(server, "c.mp4", 6_000_000L);
            h.view("open", Map.of("url", first));
            ViewHarness.settle(300);
            // A local file is not precacheable, so nothing is queued and the item simply ends.
            h.view("preloadNext", Map.of("url", ViewHarness.clip("local").getPath()));
            ViewHarness.settle(1200);
            assertEquals(1, count(h, "finish"));
            // second was never preloaded, so opening it is cold.
            assertEquals(Map.of("fast", false), h.view("open", Map.of("url", second)));
            ViewHarness.settle(300);
            // The preload URL differs from third, so third also opens cold, and its 6.0 s total
            // confirms that third is the item playing.
            h.view("preloadNext", Map.of("url", second + "?other"));
            assertEquals(Map.of("fast", false), h.view("open", Map.of("url", third)));
            ViewHarness.settle(600);
            assertEquals(6.0, ((Number) h.lastOfType("progress").get("total")).doubleValue(), 0.001);
            assertEquals("playing", h.lastOfType("state").get("state"));
            h.view("dispose", null);
        } finally {
            server.stop(0);
        }
    }
}
