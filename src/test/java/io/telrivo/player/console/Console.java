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
 *   media <url or path> <durationMs>      gives that media a video track of that duration (the host's
 *                                         MediaExtractor reads no real media)
 *   quit
 * Calls that MainActivity makes itself (invokeMethod) are printed as "invoke <channel> ...".
 */
package io.telrivo.player.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import io.telrivo.player.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;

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

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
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
                android.media.MediaFormat video = android.media.MediaFormat.createVideoFormat("video/avc", 1280, 720);
                video.setLong(android.media.MediaFormat.KEY_DURATION, Long.parseLong(parts[2]) * 1000);
                org.robolectric.shadows.ShadowMediaExtractor.addTrack(
                        org.robolectric.shadows.util.DataSource.toDataSource(parts[1]), video, new byte[0]);
                return;
            }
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
                    ((ByteBuffer) params.flip()).get(bytes);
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

    /** Runs the main looper for ms of clock time, giving background threads real time too. */
    private static void settle(long ms) {
        long step = 50;
        long done = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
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
