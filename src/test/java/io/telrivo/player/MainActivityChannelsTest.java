/*
 * Robolectric tests that start MainActivity and feed its Flutter engine's DartExecutor encoded
 * method calls, the same bytes Dart would send, then check the decoded replies and any calls the
 * activity sends back to Dart. A reply that depends on an activity result is kept in an
 * AtomicReference and read after the test delivers that result. A reply that comes from background
 * work is polled for instead. Outgoing calls are caught by swapping the executor's Dart receiver.
 * Some tests also check started services, window flags and the JVM-wide ProxySelector and
 * Authenticator defaults.
 */
package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

import unnamed.IsEnabledMessage;
import unnamed.ToggleMessage;
import unnamed.WakelockApiSetup;

/** MainActivity's channels, called the way the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
    /**
     * A single codec both encodes the calls and decodes the replies, so each channel under test
     * has to speak the standard method codec for these decodes to line up.
     */
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    /**
     * setup() runs the activity through create, start, postCreate, resume and visible, so the
     * Flutter engine and its channels are registered by the time a test reads getFlutterEngine().
     */
    private ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Sends one method call and returns its decoded result. It returns the string "notImplemented"
     * for an unhandled method and "no reply" if nothing answered while the main looper was idled.
     */
    private static Object call(DartExecutor dart, String channel, String method, Object args) {
        // The "no reply" sentinel keeps a handler that never answered apart from one that answered
        // with a null result, which is why assertNull means a real success reply.
        AtomicReference<Object> out = new AtomicReference<>("no reply");
        dart.handleMessageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, args)),
                reply -> out.set(reply == null ? "notImplemented" : CODEC.decodeEnvelope(reply)));
        // Idling runs only work posted to the main looper; replies produced on other threads may
        // not be there yet, which is why some tests poll instead.
        shadowOf(Looper.getMainLooper()).idle();
        return out.get();
    }

    @Test
    public void deviceIdFallsBackToAStoredGuid() {
        DartExecutor dart = start(new Intent()).get().getFlutterEngine().getDartExecutor();
        // The id reply is a three-element list whose third item is a 36-character string, the
        // length of a hyphenated UUID in text form.
        List<?> first = (List<?>) call(dart, "io.telrivo.player/device", "id", null);
        List<?> second = (List<?>) call(dart, "io.telrivo.player/device", "id", null);
        assertEquals(3, first.size());
        assertEquals(36, ((String) first.get(2)).length());
        // Both calls return equal lists, so the value is kept between calls rather than made anew
        // each time.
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
        // The receiver is swapped only after the initial URI is read, so every recorded entry
        // comes from the later new intents.
        dart.setDartReceiver((channel, message, reply) -> {
            MethodCall m = CODEC.decodeMethodCall(message);
            invoked.add(channel + " " + m.method + " " + m.arguments);
        });
        // A VIEW intent arriving at a running activity both replaces what getInitialUri returns
        // and pushes onUri to Dart.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/b.mp4")));
        assertEquals("file:///sdcard/b.mp4", call(dart, "io.telrivo.player/intent", "getInitialUri", null));
        c.newIntent(new Intent(Intent.ACTION_MAIN));
        // A MAIN intent with no data adds no call, so exactly one onUri entry is expected.
        assertEquals(List.of("io.telrivo.player/intent onUri file:///sdcard/b.mp4"), invoked);
    }

    @Test
    public void pickedVideoUriGoesBackAndAnEarlierPickGetsNull() {
        ActivityController<MainActivity> c = start(new Intent());
        DartExecutor dart = c.get().getFlutterEngine().getDartExecutor();
        List<Object> replies = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Both picks are sent before any result comes back; the reply callbacks run without
            // idling, so the list shows what was answered synchronously.
            dart.handleMessageFromDart("io.telrivo.player/intent",
                    CODEC.encodeMethodCall(new MethodCall("pickLocalVideo", null)),
                    reply -> replies.add(CODEC.decodeEnvelope(reply)));
        }
        // One reply, null, is already present: the first pick is answered with null once the
        // second pick takes its place.
        assertEquals(java.util.Collections.singletonList(null), replies);
        ShadowActivity shadow = shadowOf(c.get());
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("video/*", picker.getType());
        // Delivering RESULT_OK with a content URI answers the remaining pick with that URI as a
        // string, giving the list [null, uri].
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/7")));
        assertEquals(Arrays.asList(null, "content://media/external/video/7"), replies);
    }

    /**
     * Sends pickLocalSubtitle, answers the document picker with a file URI, and waits for the
     * reply. It returns null if none arrives within the polling window.
     */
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
        // Up to 200 rounds of 20 ms sleeps plus a looper idle, about 4 s, because the reply
        // follows work that a single idle does not finish.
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
        // The subtitle is written in GB18030, so reading the copy back as UTF-8 only matches if
        // the import converted its encoding.
        Files.write(gb.toPath(), text.getBytes(Charset.forName("GB18030")));
        Map<?, ?> copied = (Map<?, ?>) pickSubtitle(c, gb);
        assertEquals(text, new String(Files.readAllBytes(new File((String) copied.get("path")).toPath()),
                StandardCharsets.UTF_8));

        File big = File.createTempFile("big", ".ass");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte over the cap; setLength sizes the
            // file without writing its content.
            f.setLength(20L * 1024 * 1024 + 1);
        }
        Map<?, ?> refused = (Map<?, ?>) pickSubtitle(c, big);
        assertEquals("tooLarge", refused.get("error"));
        // A refused import leaves no copy under the cache's subtitle-import folder with the picked
        // file's name.
        assertTrue(!new File(c.get().getCacheDir(), "subtitle-import/" + big.getName()).exists());
    }

    @Test
    public void screenVolumeAndMulticastLock() {
        DartExecutor dart = start(new Intent()).get().getFlutterEngine().getDartExecutor();
        // A volume of 2.0 is accepted, and the read that follows gives 1.0, so the value is
        // clamped at 1.
        assertNull(call(dart, "io.telrivo.player/screen", "setVolume", Map.of("value", 2.0)));
        assertEquals(1.0, call(dart, "io.telrivo.player/screen", "getVolume", null));
        // Brightness reads -1.0 before any is set; a set to 1.7 then reads back as 1.0, clamped
        // like volume.
        assertEquals(-1.0, call(dart, "io.telrivo.player/screen", "getBrightness", null));
        assertNull(call(dart, "io.telrivo.player/screen", "setBrightness", Map.of("value", 1.7)));
        assertEquals(1.0, call(dart, "io.telrivo.player/screen", "getBrightness", null));
        // Methods the screen channel does not know fall through to notImplemented.
        assertEquals("notImplemented", call(dart, "io.telrivo.player/screen", "getContrast", null));
        assertEquals(true, call(dart, "io.telrivo.player/multicast", "acquire", null));
        assertNull(call(dart, "io.telrivo.player/multicast", "release", null));
    }

    /**
     * Replaces the executor's receiver for messages going to Dart. Each call is recorded as
     * "channel method arguments", where null arguments print as "null"; no reply is ever sent
     * back.
     */
    private static List<String> listenToDart(DartExecutor dart) {
        List<String> invoked = new ArrayList<>();
        dart.setDartReceiver((channel, message, reply) -> {
            MethodCall m = CODEC.decodeMethodCall(message);
            invoked.add(channel + " " + m.method + " " + m.arguments);
        });
        return invoked;
    }

    @Test
    public void networkAvailabilityIsSentToDart() {
        DartExecutor dart = start(new Intent()).get().getFlutterEngine().getDartExecutor();
        List<String> invoked = listenToDart(dart);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Fires onAvailable on every callback registered with the shadow ConnectivityManager,
        // which relies on the activity having registered one during setup.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(ShadowNetwork.newInstance(7));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // contains rather than equals, since other messages may reach Dart in the same window.
        assertTrue(invoked.contains("io.telrivo.player/network onNetworkAvailable null"));
    }

    @Test
    public void pipIsEnteredAndItsModeChangesReported() {
        ActivityController<MainActivity> c = start(new Intent());
        DartExecutor dart = c.get().getFlutterEngine().getDartExecutor();
        List<String> invoked = listenToDart(dart);
        // Enabling PiP with a size and then entering it sends nothing to Dart. Only the
        // mode-change callback invoked by the test produces the single recorded entry.
        assertNull(call(dart, "io.telrivo.player/pip", "setPipEnabled",
                Map.of("enabled", true, "width", 3840, "height", 1080)));
        assertEquals(true, call(dart, "io.telrivo.player/pip", "enterPip", null));
        c.get().onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(List.of("io.telrivo.player/pip onPipModeChanged true"), invoked);
        // An unknown PiP method gets notImplemented.
        assertEquals("notImplemented", call(dart, "io.telrivo.player/pip", "resize", null));
    }

    @Test
    public void downloadUpdateShowsProgressAndStopEndsTheService() {
        DartExecutor dart = start(new Intent()).get().getFlutterEngine().getDartExecutor();
        // The update call starts the download service. Robolectric only records started services,
        // so the test builds the service itself from the captured intent and runs its start
        // command.
        assertNull(call(dart, "io.telrivo.player/download", "update",
                Map.of("title", "Movie", "progress", 42, "queued", 2)));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TelrivoDownloadService.class.getName(), started.getComponent().getClassName());
        TelrivoDownloadService service = Robolectric.buildService(TelrivoDownloadService.class, started)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Movie", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the progress with a percent sign, a middle dot, and the queued
        // count prefixed with a plus: 42 and 2 give "42% · +2".
        assertEquals("42% \u00b7 +2", n.extras.getString(Notification.EXTRA_TEXT));

        // Stop is also sent as a service start intent; delivering it to the running service makes
        // it stop itself.
        assertNull(call(dart, "io.telrivo.player/download", "stop", null));
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void castServiceShowsItsNotificationUntilStopped() {
        // A title of a single space counts as blank, and the notification shows "Telrivo" in its
        // place; the text is passed through as given.
        Intent start = new Intent().putExtra("title", " ").putExtra("text", "Living room");
        TelrivoCastService service = Robolectric.buildService(TelrivoCastService.class, start)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Telrivo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Living room", n.extras.getString(Notification.EXTRA_TEXT));
        // An intent with the STOP_LOCAL_CAST action, with no extras, ends the service.
        service.onStartCommand(new Intent("io.telrivo.player.action.STOP_LOCAL_CAST"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void appUpdaterMeasuresSpaceAndInstallsOnceAllowed() throws Exception {
        MainActivity activity = start(new Intent()).get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        File dir = Files.createTempDirectory("upd").toFile();
        // The path's folders do not exist yet, and the call still answers with a Long.
        Object free = call(dart, "io.telrivo.player/app_updater", "availableSpaceBytes",
                Map.of("path", dir + "/not/yet/app.apk"));
        assertTrue(free instanceof Long);
        assertEquals(Map.of("status", "failed"), call(dart, "io.telrivo.player/app_updater", "installApk",
                Map.of("path", dir + "/missing.apk")));
        // A missing file and absent arguments both give status failed rather than an error reply.
        assertEquals(Map.of("status", "failed"), call(dart, "io.telrivo.player/app_updater", "installApk", null));
        assertEquals("notImplemented", call(dart, "io.telrivo.player/app_updater", "update", null));

        // An APK in the app's files: refused until the user allows installs on the settings page.
        File apk = new File(activity.getFilesDir(), "update.apk");
        // The file only has to exist inside the app's files folder for the permission check to be
        // reached.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        Map<String, String> install = Map.of("path", apk.getPath());
        assertEquals(Map.of("status", "permission_required"), call(dart, "io.telrivo.player/app_updater", "installApk", install));
        AtomicReference<Object> out = new AtomicReference<>();
        // The settings call is answered only when the settings screen returns, so nothing has
        // arrived after the idle.
        dart.handleMessageFromDart("io.telrivo.player/app_updater",
                CODEC.encodeMethodCall(new MethodCall("openUnknownAppSourcesSettings", null)), r -> out.set(CODEC.decodeEnvelope(r)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(out.get());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The settings screen returns RESULT_CANCELED, yet the reply says granted, so the reply
        // reflects the package manager's install permission and not the result code.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Map.of("opened", true, "granted", true, "unavailable", false), out.get());
        // Once installs are allowed, the APK is handed to a VIEW intent with the package-archive
        // type through a content URI of the externalplayer provider rather than a file URI.
        assertEquals(Map.of("status", "launched"), call(dart, "io.telrivo.player/app_updater", "installApk", install));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("io.telrivo.player.externalplayer", installer.getData().getAuthority());
    }

    @Test
    public void externalPlayersAreListedFromTheKnownTable() throws Exception {
        ActivityController<MainActivity> c = start(new Intent());
        DartExecutor dart = c.get().getFlutterEngine().getDartExecutor();
        // Both packages are registered for this exact intent, so the activity's query has to match
        // it for them to be found.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("https://example.invalid/video.mp4"), "video/*");
        for (String pkg : List.of("org.videolan.vlc", "com.unknown.player")) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = pkg;
            shadowOf(c.get().getPackageManager()).addResolveInfoForIntent(view, info);
        }
        AtomicReference<Object> out = new AtomicReference<>();
        dart.handleMessageFromDart("io.telrivo.player/external_player",
                CODEC.encodeMethodCall(new MethodCall("list", null)), r -> out.set(CODEC.decodeEnvelope(r)));
        for (int i = 0; i < 200 && out.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<?> players = (List<?>) out.get();
        // Only the VLC package is listed, with tier 1; the unknown package resolves but is left
        // out of the list.
        assertEquals(1, players.size());
        assertEquals("org.videolan.vlc", ((Map<?, ?>) players.get(0)).get("package"));
        assertEquals(1, ((Map<?, ?>) players.get(0)).get("tier"));
        // Opening a package that is not in the list answers at once with started false.
        assertEquals(Map.of("started", false), call(dart, "io.telrivo.player/external_player", "open",
                Map.of("package", "com.unknown.player", "activity", "A", "url", "https://h/v.mp4")));

        // VLC reports back: its returned position and duration answer the open call.
        out.set(null);
        // Opening VLC starts it for a result, and the open call stays unanswered until that result
        // comes back.
        dart.handleMessageFromDart("io.telrivo.player/external_player", CODEC.encodeMethodCall(new MethodCall("open",
                Map.of("package", "org.videolan.vlc", "activity", "org.videolan.vlc.Main", "url", "https://h/v.mp4"))),
                r -> out.set(CODEC.decodeEnvelope(r)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(out.get());
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_position", 90000L).putExtra("extra_duration", 600000L));
        // The reply carries the raw result code (-1 is RESULT_OK) and the position and duration
        // extras taken from the returned intent.
        assertEquals(Map.of("started", true, "resultCode", -1, "position", 90000L, "duration", 600000L), out.get());
    }

    @Test
    public void manualProxyIsUsedForPublicHostsWithItsLogin() throws Exception {
        DartExecutor dart = start(new Intent()).get().getFlutterEngine().getDartExecutor();
        assertNull(call(dart, "io.telrivo.player/proxy", "set", Map.of("mode", "manual",
                "host", " http://proxy.lan ", "port", 3128, "username", "u", "password", "p")));
        Proxy proxy = ProxySelector.getDefault().select(URI.create("https://example.org/v.mp4")).get(0);
        assertEquals(InetSocketAddress.createUnresolved("proxy.lan", 3128), proxy.address());
        assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("http://192.168.1.5/v.mp4")).get(0));
        // The login is served by the JVM-wide default Authenticator for PROXY requests to the
        // proxy's host and port.
        PasswordAuthentication login = Authenticator.requestPasswordAuthentication("proxy.lan",
                (InetAddress) null, 3128, "http", "", "basic", null, Authenticator.RequestorType.PROXY);
        assertEquals("u", login.getUserName());

        // Port 70000 is above 65535; after this call the default selector returns an empty list
        // for a public URL.
        assertNull(call(dart, "io.telrivo.player/proxy", "set", Map.of("mode", "manual", "host", "proxy.lan", "port", 70000)));
        assertEquals(List.of(), ProxySelector.getDefault().select(URI.create("https://example.org/")));
        // In this environment no system proxy is set, so startSystemProxy reports an empty host,
        // port 0, no exclusions and no PAC.
        assertEquals(Map.of("host", "", "port", 0, "exclusions", List.of(), "pac", false),
                call(dart, "io.telrivo.player/proxy", "startSystemProxy", null));
        // Mode off resets the selector to NO_PROXY; these calls change process-wide defaults that
        // later tests would see.
        assertNull(call(dart, "io.telrivo.player/proxy", "set", Map.of("mode", "off")));
        assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("https://example.org/")).get(0));
    }

    /**
     * The wakelock API takes plain messages in its generated codec, not method calls, so both
     * encode and decode use WakelockApiSetup's codec.
     */
    @SuppressWarnings("unchecked")
    private static Object send(DartExecutor dart, String channel, Object message) {
        MessageCodec<Object> codec = (MessageCodec<Object>) WakelockApiSetup.messageCodec.getValue();
        AtomicReference<Object> out = new AtomicReference<>();
        dart.handleMessageFromDart(channel, codec.encodeMessage(message), r -> out.set(codec.decodeMessage(r)));
        shadowOf(Looper.getMainLooper()).idle();
        return out.get();
    }

    @Test
    public void wakelockToggleKeepsTheScreenOn() {
        MainActivity activity = start(new Intent()).get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        String api = "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.";
        // Replies arrive wrapped in a one-element list: the result message for isEnabled, and
        // [null] for toggle.
        assertEquals(List.of(new IsEnabledMessage(false)), send(dart, api + "isEnabled", null));
        assertEquals(Arrays.asList((Object) null), send(dart, api + "toggle", List.of(new ToggleMessage(true))));
        // Toggling on sets FLAG_KEEP_SCREEN_ON on the activity's window, and isEnabled then
        // reports true.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(List.of(new IsEnabledMessage(true)), send(dart, api + "isEnabled", null));
        // Toggling off makes isEnabled report false again.
        send(dart, api + "toggle", List.of(new ToggleMessage(false)));
        assertEquals(List.of(new IsEnabledMessage(false)), send(dart, api + "isEnabled", null));
    }
}
