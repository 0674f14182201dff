/*
 * The program's start for this project: MainActivity under Robolectric (its host here), driven by
 * lines from standard input that play the Dart side. Run through the README's start command.
 *
 *   <channel> <method> [JSON arguments]   method call; prints the result, error or notImplemented
 *   listen <channel> [JSON arguments]     subscribes to an event channel; its events are printed
 *   view <id> <JSON creation args>        creates a telrivo/exoplayer/view platform view and
 *                                         listens to telrivo/exoplayer/event/<id>
 *   message <channel> [JSON]              basic message (standard codec); an object
 *                                         {"$type": 128, "fields": [...]} stands for a custom
 *                                         codec value of that type (pigeon data classes)
 *   intent <uri>                          delivers a new VIEW intent (onNewIntent)
 *   wait <ms>                             lets <ms> of clock time pass (timers, background threads)
 *   media <url or path> <durationMs> [mime[:language] ...]
 *                                         gives that media a video track of that duration, and the
 *                                         tracks listed (the host's MediaExtractor reads no real media)
 *   result <code> [JSON]                  answers the latest activity started for a result, as that
 *                                         activity would: {"data": uri or path, "extras": {...}}
 *   app <package>                         installs an app that opens VIEW of video/*
 *   service <class> [action] [JSON extras]  starts a service of the manifest, as the system would
 *   network available|lost                calls the registered connectivity callbacks; the Wi-Fi
 *                                         network (internet, not metered) is then the active one, or none
 *   installs on|off                       the user's "install unknown apps" switch for this app
 *   sysproxy <host:port> [exclusion ...] | pac <url> | off
 *                                         the device's proxy setting; the callbacks hear the change
 *   pip on|off                            the system's picture-in-picture mode change
 *   quit
 * Calls that MainActivity makes itself (invokeMethod) are printed as "invoke <channel> ...".
 * Services that the program starts are run as Android runs them (created once, then a start
 * command per intent); their foreground notification ("notification <service> title / text") and
 * their stopping themselves are printed. StatFs answers with this machine's figures.
 */
package io.telrivo.player.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import io.telrivo.player.ExternalPlayerLauncher;
import io.telrivo.player.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;
    /** The standard codec, plus custom values (type 128 and up: a list of fields) as pigeon writes them. */
    private static final StandardMessageCodec MESSAGES = new StandardMessageCodec() {
        @Override
        protected void writeValue(java.io.ByteArrayOutputStream stream, Object value) {
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("$type")) {
                stream.write(((Number) ((Map<?, ?>) value).get("$type")).intValue());
                writeValue(stream, ((Map<?, ?>) value).get("fields"));
            } else {
                super.writeValue(stream, value);
            }
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            if ((type & 0xff) < 128) {
                return super.readValueOfType(type, buffer);
            }
            Map<String, Object> custom = new LinkedHashMap<>();
            custom.put("$type", type & 0xff);
            custom.put("fields", readValue(buffer));
            return custom;
        }
    };
    private final Set<String> eventChannels = ConcurrentHashMap.newKeySet();
    /** Activities started for a result and not answered yet, oldest first. */
    private final Deque<ShadowActivity.IntentForResult> awaitingResult = new ArrayDeque<>();
    /** Running services by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        registerMachineStats();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.setDartReceiver(this::fromPlatform);
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                run(line, controller, dart);
            } catch (RuntimeException e) {
                System.out.println("bad input: " + e);
            }
            settle(0);
        }
        controller.pause().stop().destroy();
    }

    private void run(String line, ActivityController<MainActivity> controller, DartExecutor dart) {
        String[] parts = line.split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "wait":
                settle(Long.parseLong(parts[1]));
                return;
            case "media": {
                String[] tracks = rest.split("\\s+");
                DataSource source = DataSource.toDataSource(parts[1]);
                MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
                video.setLong(MediaFormat.KEY_DURATION, Long.parseLong(tracks[0]) * 1000);
                ShadowMediaExtractor.addTrack(source, video, new byte[0]);
                for (int i = 1; i < tracks.length; i++) {
                    String[] track = tracks[i].split(":", 2);
                    MediaFormat format = new MediaFormat();
                    format.setString(MediaFormat.KEY_MIME, track[0]);
                    if (track.length > 1) {
                        format.setString(MediaFormat.KEY_LANGUAGE, track[1]);
                    }
                    ShadowMediaExtractor.addTrack(source, format, new byte[0]);
                }
                return;
            }
            case "result":
                answer(controller.get(), Integer.parseInt(parts[1]), rest == null ? Map.of() : (Map<?, ?>) json(rest));
                return;
            case "app":
                installPlayer(controller.get(), parts[1]);
                return;
            case "service": {
                // The action may be left out: service <class> {extras}.
                String action = rest != null && !rest.startsWith("{") ? rest.split("\\s+", 2)[0] : null;
                String extras = action == null ? rest : rest.substring(action.length()).trim();
                String name = parts[1].contains(".") ? parts[1] : "io.telrivo.player." + parts[1];
                Intent intent = new Intent(action).setComponent(new ComponentName(controller.get(), name));
                controller.get().startService(extras == null || extras.isEmpty() ? intent
                        : putExtras(intent, (Map<?, ?>) json(extras)));
                return;
            }
            case "network": {
                boolean available = parts[1].equals("available");
                if (!available && !parts[1].equals("lost")) {
                    throw new IllegalArgumentException("expected network available|lost");
                }
                ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
                // The active network is the Wi-Fi one, with the internet and not metered, or none.
                shadowOf(cm).setActiveNetworkInfo(available ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                // The console calls each callback itself, once; the shadow would call them again.
                shadowOf(cm).setNetworkCallbacksEnabled(false);
                shadowOf(cm).setNetworkCapabilities(network, capabilities);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    if (available) {
                        callback.onAvailable(network);
                    } else {
                        callback.onLost(network);
                    }
                }
                return;
            }
            case "installs":
                shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(parts[1].equals("on"));
                return;
            case "sysproxy": {
                ProxyInfo proxy = null;
                if (parts[1].equals("pac")) {
                    proxy = ProxyInfo.buildPacProxy(Uri.parse(rest));
                } else if (!parts[1].equals("off")) {
                    int colon = parts[1].lastIndexOf(':');
                    proxy = ProxyInfo.buildDirectProxy(parts[1].substring(0, colon),
                            Integer.parseInt(parts[1].substring(colon + 1)), rest == null ? List.of() : List.of(rest.split("\\s+")));
                }
                ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The default proxy is the one of the network the process is bound to (none here).
                shadowOf(cm).setProxyForNetwork(cm.getBoundNetworkForProcess(), proxy);
                LinkProperties link = new LinkProperties();
                link.setHttpProxy(proxy);
                android.net.Network network = cm.getActiveNetwork() != null ? cm.getActiveNetwork()
                        : ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    callback.onLinkPropertiesChanged(network, link);
                }
                return;
            }
            case "pip":
                controller.get().onPictureInPictureModeChanged(parts[1].equals("on"),
                        controller.get().getResources().getConfiguration());
                return;
            case "intent":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim())));
                return;
            case "message": {
                String channel = parts[1];
                dart.handleMessageFromDart(channel, MESSAGES.encodeMessage(rest == null ? null : json(rest)),
                        reply -> System.out.println("reply " + channel + " "
                                + (reply == null ? "null" : show(MESSAGES.decodeMessage(reply)))));
                return;
            }
            case "listen":
                eventChannels.add(parts[1]);
                call(dart, parts[1], "listen", parts.length > 2 ? json(line.split("\\s+", 3)[2]) : null);
                return;
            case "view": {
                int id = Integer.parseInt(parts[1]);
                ByteBuffer params = StandardMessageCodec.INSTANCE.encodeMessage(rest == null ? null : json(rest));
                Map<String, Object> create = new HashMap<>();
                create.put("id", id);
                create.put("viewType", "telrivo/exoplayer/view");
                if (params != null) {
                    byte[] bytes = new byte[params.position()];
                    params.flip().get(bytes);
                    create.put("params", bytes);
                }
                eventChannels.add("telrivo/exoplayer/event/" + id);
                call(dart, "flutter/platform_views", "create", create);
                call(dart, "telrivo/exoplayer/event/" + id, "listen", null);
                return;
            }
            default:
                if (parts.length < 2) {
                    throw new IllegalArgumentException("expected <channel> <method> [JSON]");
                }
                call(dart, parts[0], parts[1], rest == null ? null : json(rest));
        }
    }

    private void call(DartExecutor dart, String channel, String method, Object args) {
        dart.handleMessageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, args)), reply -> {
            if (reply == null) {
                System.out.println("notImplemented " + channel + " " + method);
                return;
            }
            try {
                System.out.println("result " + channel + " " + method + " " + show(CODEC.decodeEnvelope(reply)));
            } catch (FlutterException e) {
                System.out.println("error " + channel + " " + method + " " + e.code + " " + e.getMessage()
                        + (e.details == null ? "" : " " + show(e.details)));
            }
        });
    }

    private void fromPlatform(String channel, ByteBuffer message, io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
        if (eventChannels.contains(channel)) {
            if (message == null) {
                System.out.println("event " + channel + " endOfStream");
                return;
            }
            try {
                System.out.println("event " + channel + " " + show(CODEC.decodeEnvelope(message)));
            } catch (FlutterException e) {
                System.out.println("event " + channel + " error " + e.code + " " + e.getMessage());
            }
            return;
        }
        MethodCall call = CODEC.decodeMethodCall(message);
        System.out.println("invoke " + channel + " " + call.method + " " + show(call.arguments));
        if (reply != null) {
            reply.reply(CODEC.encodeSuccessEnvelope(null));
        }
    }

    /** Answers the latest activity started for a result with the code, data and extras given. */
    private void answer(Activity activity, int code, Map<?, ?> spec) {
        for (ShadowActivity.IntentForResult started;
                (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            awaitingResult.add(started);
        }
        ShadowActivity.IntentForResult latest = awaitingResult.pollLast();
        if (latest == null) {
            throw new IllegalStateException("no activity is waiting to give a result");
        }
        Intent data = spec.isEmpty() ? null : putExtras(new Intent(),
                spec.containsKey("extras") ? (Map<?, ?>) spec.get("extras") : Map.of());
        String uri = (String) spec.get("data");
        if (uri != null) {
            data.setData(uri.startsWith("/") ? Uri.fromFile(new File(uri)) : Uri.parse(uri));
        }
        shadowOf(activity).receiveResult(latest.intent, code, data);
    }

    private static Intent putExtras(Intent intent, Map<?, ?> extras) {
        for (Map.Entry<?, ?> e : extras.entrySet()) {
            String key = (String) e.getKey();
            Object value = e.getValue();
            if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Number) {
                intent.putExtra(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }

    /** An installed app with an activity that handles VIEW of video/*, as the external players list asks. */
    private static void installPlayer(Activity activity, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = packageName;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".PlayerActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ExternalPlayerLauncher.SAMPLE_URI, "video/*"), info);
    }

    /** StatFs answers with this machine's figures for the file system that holds the path asked. */
    private static void registerMachineStats() throws java.io.IOException {
        for (String mount : Files.readAllLines(Paths.get("/proc/mounts"))) {
            File dir = new File(mount.split(" ")[1]);
            if (dir.getTotalSpace() > 0) {
                ShadowStatFs.registerStats(dir, blocks(dir.getTotalSpace()), blocks(dir.getFreeSpace()),
                        blocks(dir.getUsableSpace()));
            }
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Runs the services started since the last look, as Android would, and prints what they show. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            String shortName = name.substring(name.lastIndexOf('.') + 1);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    System.out.println("no service " + name);
                    continue;
                }
                services.put(name, service);
            }
            Notification before = shadowOf(service.get()).getLastForegroundNotification();
            service.withIntent(intent).startCommand(0, ++startId);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            if (notification != null && notification != before) {
                System.out.println("notification " + shortName + " "
                        + show(java.util.Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TITLE), null)) + " / "
                        + show(java.util.Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), null)));
            }
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                services.remove(name);
                System.out.println("service " + shortName + " stopped");
            }
        }
    }

    /** Runs the main looper for ms of clock time, giving background threads real time too. */
    private void settle(long ms) {
        long step = 50;
        long done = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            try {
                Thread.sleep(ms == 0 ? 20 : Math.min(step, 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long next = Math.min(step, ms - done);
            if (next > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next));
            }
            done += step;
        } while (done < ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object json(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).opt(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    static String show(Object value) {
        if (value instanceof byte[]) {
            return "bytes[" + ((byte[]) value).length + "]";
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(show(e.getValue()));
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(o));
            }
            return sb.append(']').toString();
        } else if (value instanceof String) {
            return "\"" + value + "\"";
        }
        return String.valueOf(value);
    }
}
