package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** MainActivity's channels, called the way the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    private ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Object call(DartExecutor dart, String channel, String method, Object args) {
        AtomicReference<Object> out = new AtomicReference<>("no reply");
        dart.handleMessageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, args)),
                reply -> out.set(reply == null ? "notImplemented" : CODEC.decodeEnvelope(reply)));
        shadowOf(Looper.getMainLooper()).idle();
        return out.get();
    }

    @Test
    public void deviceIdFallsBackToAStoredGuid() {
        DartExecutor dart = start(new Intent()).get().getFlutterEngine().getDartExecutor();
        List<?> first = (List<?>) call(dart, "io.telrivo.player/device", "id", null);
        List<?> second = (List<?>) call(dart, "io.telrivo.player/device", "id", null);
        assertEquals(3, first.size());
        assertEquals(36, ((String) first.get(2)).length());
        assertEquals(first, second);
        assertEquals("notImplemented", call(dart, "io.telrivo.player/device", "other", null));
    }

    @Test
    public void initialUriIsReadAndNewIntentsGoToDart() {
        ActivityController<MainActivity> c =
                start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a.mkv")));
        DartExecutor dart = c.get().getFlutterEngine().getDartExecutor();
        assertEquals("https://example.org/a.mkv", call(dart, "io.telrivo.player/intent", "getInitialUri", null));
        List<String> invoked = new ArrayList<>();
        dart.setDartReceiver((channel, message, reply) -> {
            MethodCall m = CODEC.decodeMethodCall(message);
            invoked.add(channel + " " + m.method + " " + m.arguments);
        });
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/b.mp4")));
        c.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("io.telrivo.player/intent onUri file:///sdcard/b.mp4"), invoked);
        assertEquals("file:///sdcard/b.mp4", call(dart, "io.telrivo.player/intent", "getInitialUri", null));
    }

    private static Object pickSubtitle(ActivityController<MainActivity> c, File picked) throws Exception {
        DartExecutor dart = c.get().getFlutterEngine().getDartExecutor();
        AtomicReference<Object> out = new AtomicReference<>();
        dart.handleMessageFromDart("io.telrivo.player/intent",
                CODEC.encodeMethodCall(new MethodCall("pickLocalSubtitle", null)),
                reply -> out.set(CODEC.decodeEnvelope(reply)));
        ShadowActivity shadow = shadowOf(c.get());
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        for (int i = 0; i < 200 && out.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out.get();
    }

    @Test
    public void pickedSubtitleIsCopiedAsUtf8AndCappedAt20MiB() throws Exception {
        ActivityController<MainActivity> c = start(new Intent());
        File gb = File.createTempFile("sub", ".srt");
        String text = "1\n00:00:01,000 --> 00:00:02,000\n\u4f60\u597d\n";
        Files.write(gb.toPath(), text.getBytes(Charset.forName("GB18030")));
        Map<?, ?> copied = (Map<?, ?>) pickSubtitle(c, gb);
        assertEquals(text, new String(Files.readAllBytes(new File((String) copied.get("path")).toPath()),
                StandardCharsets.UTF_8));

        File big = File.createTempFile("big", ".ass");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(20L * 1024 * 1024 + 1);
        }
        Map<?, ?> refused = (Map<?, ?>) pickSubtitle(c, big);
        assertEquals("tooLarge", refused.get("error"));
        assertTrue(!new File(c.get().getCacheDir(), "subtitle-import/" + big.getName()).exists());
    }

    @Test
    public void screenVolumeAndMulticastLock() {
        DartExecutor dart = start(new Intent()).get().getFlutterEngine().getDartExecutor();
        assertNull(call(dart, "io.telrivo.player/screen", "setVolume", Map.of("value", 2.0)));
        assertEquals(1.0, call(dart, "io.telrivo.player/screen", "getVolume", null));
        assertEquals(-1.0, call(dart, "io.telrivo.player/screen", "getBrightness", null));
        assertEquals(true, call(dart, "io.telrivo.player/multicast", "acquire", null));
        assertNull(call(dart, "io.telrivo.player/multicast", "release", null));
    }
}
