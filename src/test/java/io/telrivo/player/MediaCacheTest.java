package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.SimpleCache;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The view's disk cache, its data sources and the precacher, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    private static final int MB = 1 << 20;
    private static final byte[] BODY = new byte[48 * MB];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31 + (i >> 12));
        }
    }

    private HttpServer server;
    private final AtomicInteger drops = new AtomicInteger();
    private final AtomicInteger movedHits = new AtomicInteger();
    private final AtomicInteger hopHits = new AtomicInteger();
    private final AtomicInteger landingHits = new AtomicInteger();
    private final Map<String, AtomicInteger> hits = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Serves BODY at /clip.mp4 with byte ranges, redirects /moved.mp4 there, and drops the
     * connection of the first three range reads of /flaky.mp4 and of the first two requests of
     * /drop2.mp4; /busy.mp4 answers 429, /cam/rtsp and /gateway.mp4 answer 502; /slow.mp4 is
     * /clip.mp4 answered after 1 s, and /short.mp4 its first 8 MB.
     */
    private String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", MediaCacheTest::serveRange);
        server.createContext("/moved.mp4", exchange -> {
            movedHits.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "/clip.mp4");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // /hop.mp4 lands on /landing.mp4 for its first two requests and on /clip.mp4 after;
        // /landing.mp4 answers 404 from its third request on.
        server.createContext("/hop.mp4", exchange -> {
            exchange.getResponseHeaders().add("Location", hopHits.incrementAndGet() <= 2 ? "/landing.mp4" : "/clip.mp4");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/landing.mp4", exchange -> {
            if (landingHits.incrementAndGet() > 2) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            serveRange(exchange);
        });
        server.createContext("/flaky.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && !range.equals("bytes=0-0") && drops.getAndIncrement() < 3) {
                // A failing handler makes the server close the connection with no response.
                throw new IllegalStateException("dropped");
            }
            serveRange(exchange);
        });
        server.createContext("/drop2.mp4", exchange -> {
            if (count(exchange) <= 2) {
                throw new IllegalStateException("dropped");
            }
            serveRange(exchange);
        });
        for (String path : new String[] {"/busy.mp4", "/cam/rtsp", "/gateway.mp4"}) {
            server.createContext(path, exchange -> {
                count(exchange);
                exchange.sendResponseHeaders(path.equals("/busy.mp4") ? 429 : 502, -1);
                exchange.close();
            });
        }
        server.createContext("/slow.mp4", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            serveRange(exchange);
        });
        server.createContext("/short.mp4", exchange -> serveRange(exchange, 8 * MB));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Counts a request to the exchange's path; returns the count so far. */
    private int count(HttpExchange exchange) {
        return hits.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
    }

    private static void serveRange(HttpExchange exchange) throws IOException {
        serveRange(exchange, BODY.length);
    }

    /** Serves the first size bytes of BODY, with byte ranges. */
    private static void serveRange(HttpExchange exchange, int size) throws IOException {
        long from = 0;
        long to = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Long.parseLong(parts[0]);
            if (!parts[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(parts[1]));
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        exchange.sendResponseHeaders(range != null ? 206 : 200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BODY, (int) from, (int) length);
        } catch (IOException e) {
            // the reader went away
        }
    }

    @After
    public void stop() {
        ViewHarness.disposeAll();
        if (server != null) {
            server.stop(0);
        }
    }

    private static void give10s(String url) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        video.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), video, new byte[0]);
    }

    private static ViewHarness diskCacheView(long forwardBytes, long backBytes) {
        return new ViewHarness(Map.of("cacheUseDisk", true, "cacheForwardBytes", forwardBytes,
                "cacheBackBytes", backBytes));
    }

    /** The folder of the view's shared cache ("exo-media-cache"), found from a span it holds. */
    private static File cacheDir() {
        SimpleCache cache = ExoVideoPlatformView.Companion.sharedCacheOrNull();
        for (String key : cache.getKeys()) {
            for (CacheSpan span : cache.getCachedSpans(key)) {
                return span.file.getParentFile();
            }
        }
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "exo-media-cache");
    }

    /** Bytes in the files of the cache folder. */
    private static long cachedBytes() {
        long bytes = 0;
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File f : files) {
                bytes += f.length();
            }
        }
        return bytes;
    }

    /** Lets clock time pass until the condition holds, at most 15 s of clock. */
    private static void settleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            ViewHarness.settle(250);
        }
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("ExoVideoView").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Opens url (10 s long) in a view with an 8 MB forward window, pauses, and waits until the window is cached. */
    private static SimpleCache openPausedUntil8MbCached(String url) throws InterruptedException {
        give10s(url);
        ViewHarness h = diskCacheView(8L * MB, 0L);
        h.view("open", Map.of("url", url));
        settleUntil(() -> h.sawState("playing"));
        h.view("pause", null);
        SimpleCache cache = ExoVideoPlatformView.Companion.sharedCacheOrNull();
        settleUntil(() -> cache.getCachedBytes(url, 0, -1) == 8L * MB);
        return cache;
    }

    @Test
    public void openOfAnHttpUrlFillsTheCacheAheadAndTrimsItBehind() throws Exception {
        String url = start() + "/clip.mp4";
        give10s(url);
        ViewHarness h = diskCacheView(20L * MB, 4L * MB);
        h.view("open", Map.of("url", url));
        settleUntil(() -> h.sawState("playing"));
        assertTrue(h.events.toString(), h.sawState("playing"));
        // Paused, the play byte stays at 0 while the precacher works.
        h.view("pause", null);
        SimpleCache cache = ExoVideoPlatformView.Companion.sharedCacheOrNull();
        settleUntil(() -> cache.getCachedLength(url, 0, 20L * MB) == 20L * MB);
        // The forward window (20 MB from about byte 0) is written to files in the cache folder.
        long filled = cachedBytes();
        assertTrue("cached " + filled, filled >= 16L * MB && filled <= 24L * MB);
        // At 7 s the play byte is about 33.6 MB: the window ahead fills to the end, and the spans
        // wholly more than 16 MB behind the play byte are dropped to keep the 24 MB cap.
        int seekAt = h.events.size();
        h.view("seek", Map.of("time", 7.0));
        settleUntil(() -> logged("[precache] playByte=33MB frontier=+14MB"));
        // The precacher's network reads after the seek show as speed (a sample every second).
        assertTrue(h.events.subList(seekAt, h.events.size()).stream().anyMatch(e -> "netSpeed".equals(e.get("type"))
                && ((Number) e.get("bytesPerSecond")).longValue() > 0));
        long after = cachedBytes();
        assertTrue("cached after seek " + after, after <= 24L * MB + MB);
        assertTrue(logged("[precache] playByte=33MB"));
        double playable = ((Number) h.lastOfType("buffer").get("playable")).doubleValue();
        assertEquals(10.0, playable, 0.5);
        h.view("dispose", null);
    }

    @Test
    public void aNewFileKeepsItsOwnLengthWhenThePreviousFilesProbeAnswersLate() throws Exception {
        String base = start();
        give10s(base + "/slow.mp4");
        String url = base + "/short.mp4";
        give10s(url);
        ViewHarness h = diskCacheView(20L * MB, 0L);
        // The first file's length probe is still waiting for /slow.mp4 when the second file opens.
        h.view("open", Map.of("url", base + "/slow.mp4"));
        ViewHarness.settle(300);
        h.view("open", Map.of("url", url));
        h.view("pause", null);
        SimpleCache cache = ExoVideoPlatformView.Companion.sharedCacheOrNull();
        settleUntil(() -> cache.getCachedBytes(url, 0, -1) == 8L * MB);
        ViewHarness.settle(1500);
        // The whole 8 MB file is cached ahead of byte 0: its 10 s count as playable.
        int from = h.events.size();
        settleUntil(() -> h.events.subList(from, h.events.size()).stream().anyMatch(e -> "buffer".equals(e.get("type"))));
        assertEquals(10.0, ((Number) h.lastOfType("buffer").get("playable")).doubleValue(), 0.5);
    }

    @Test
    public void aRedirectIsFollowedAndItsLandingReusedForLaterReads() throws Exception {
        String base = start();
        String url = base + "/moved.mp4";
        SimpleCache cache = openPausedUntil8MbCached(url);
        // The window is cached under the opened url, and its bytes are those of the redirect's target.
        assertEquals(8L * MB, cache.getCachedBytes(url, 0, -1));
        CacheSpan first = cache.getCachedSpans(url).first();
        byte[] stored = Files.readAllBytes(first.file.toPath());
        int from = (int) first.position;
        assertTrue(Arrays.equals(Arrays.copyOfRange(BODY, from, from + stored.length), stored));
        // The engine's open and the precacher's length probe race to /moved.mp4; the first to land
        // records /clip.mp4, so the window's read goes there directly (RedirectAwareDataSource).
        assertTrue("hits " + movedHits.get(), movedHits.get() >= 1 && movedHits.get() <= 2);
    }

    @Test
    public void aDroppedConnectionIsLoggedAndThePrecacherTriesAgain() throws Exception {
        String url = start() + "/flaky.mp4";
        SimpleCache cache = openPausedUntil8MbCached(url);
        assertTrue(drops.get() >= 3);
        assertTrue(ShadowLog.getLogsForTag("ExoVideoView").stream()
                .anyMatch(l -> l.type == android.util.Log.WARN && l.msg.startsWith("[precache] write error")));
        assertEquals(8L * MB, cache.getCachedBytes(url, 0, -1));
    }

    @Test
    public void aRejectedLandingIsDroppedAndTheOriginalUrlOpenedAgain() throws Exception {
        String url = start() + "/hop.mp4";
        SimpleCache cache = openPausedUntil8MbCached(url);
        // The window's read went to the recorded landing, got 404, and reopened /hop.mp4.
        assertTrue(logged("[redirect] cached landing rejected (code=404); retrying origin"));
        assertTrue("hits " + hopHits.get(), hopHits.get() >= 3);
        assertEquals(8L * MB, cache.getCachedBytes(url, 0, -1));
    }

    @Test
    public void aDroppedConnectionIsRetriedAsHttpRetryPolicySaysAndThenPlays() throws Exception {
        String url = start() + "/drop2.mp4";
        give10s(url);
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", url));
        // Two drops are two errors in a row: retried at once, then after 1 s.
        settleUntil(() -> h.sawState("playing"));
        assertTrue(h.events.toString(), h.sawState("playing"));
        assertEquals(3, hits.get("/drop2.mp4").get());
    }

    @Test
    public void a429OrAnRtspGateways502EndsAtOnceWhileAnother502IsRetriedThreeTimes() throws Exception {
        String base = start();
        ViewHarness h = new ViewHarness();
        for (String path : new String[] {"/busy.mp4", "/cam/rtsp", "/gateway.mp4"}) {
            int from = h.events.size();
            h.view("open", Map.of("url", base + path));
            java.util.function.Supplier<java.util.Optional<Map<?, ?>>> finish = () -> h.events.subList(from, h.events.size())
                    .stream().filter(e -> "finish".equals(e.get("type"))).findFirst();
            settleUntil(() -> finish.get().isPresent());
            assertEquals(path, "Response code: " + (path.equals("/busy.mp4") ? 429 : 502), finish.get().orElseThrow().get("error"));
            assertEquals(path, path.equals("/gateway.mp4") ? 4 : 1, hits.get(path).get());
        }
    }
}
