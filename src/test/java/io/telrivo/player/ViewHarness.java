package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;

/** Starts MainActivity, creates player view 1 as Flutter does and plays the Dart side of its channels. */
final class ViewHarness {
    static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;
    static final String METHODS = "telrivo/exoplayer/method/1";

    /** Harnesses of the running test whose view is not disposed yet. */
    private static final List<ViewHarness> OPEN = new CopyOnWriteArrayList<>();

    final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    final MainActivity activity;
    final DartExecutor dart;

    ViewHarness() {
        this(null);
    }

    /** With creationArgs, view 1 is created with them as its params (the factory's standard codec). */
    ViewHarness(Map<String, Object> creationArgs) {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartReceiver((channel, message, reply) -> {
            if (channel.equals("telrivo/exoplayer/event/1")) {
                events.add((Map<?, ?>) CODEC.decodeEnvelope(message));
            }
        });
        Map<String, Object> create = new java.util.HashMap<>(Map.of("id", 1, "viewType", "telrivo/exoplayer/view"));
        if (creationArgs != null) {
            java.nio.ByteBuffer params = io.flutter.plugin.common.StandardMessageCodec.INSTANCE.encodeMessage(creationArgs);
            byte[] bytes = new byte[params.limit()];
            params.rewind();
            params.get(bytes);
            create.put("params", bytes);
        }
        assertEquals(1, call("flutter/platform_views", "create", create));
        call("telrivo/exoplayer/event/1", "listen", null);
        OPEN.add(this);
    }

    /** Disposes the views that a test left open (their players and hang watchdogs stop). */
    static void disposeAll() {
        for (ViewHarness h : OPEN) {
            h.view("dispose", null);
        }
        OPEN.clear();
    }

    /** A method call from Dart; the reply, or "notImplemented". */
    Object call(String channel, String method, Object args) {
        AtomicReference<Object> out = new AtomicReference<>("no reply");
        dart.handleMessageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, args)),
                reply -> out.set(reply == null ? "notImplemented" : CODEC.decodeEnvelope(reply)));
        shadowOf(Looper.getMainLooper()).idle();
        return out.get();
    }

    Object view(String method, Object args) {
        return call(METHODS, method, args);
    }

    /** Lets clock time pass while the player's worker threads run. */
    static void settle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static File clip(String name) throws IOException {
        File clip = File.createTempFile(name, ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
        return clip;
    }

    boolean sawState(String state) {
        return events.stream().anyMatch(e -> "state".equals(e.get("type")) && state.equals(e.get("state")));
    }

    Map<?, ?> lastOfType(String type) {
        return events.stream().filter(e -> type.equals(e.get("type"))).reduce((a, b) -> b).orElseThrow();
    }
}
