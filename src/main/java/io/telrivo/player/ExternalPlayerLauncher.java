/*
 * Connects a message channel to installed external video players. listPlayers finds activities
 * that can view a video URI, keeps only packages listed in EXTERNAL_PLAYERS and returns one map
 * per package with label, PNG icon, tier and whether it reports progress. launch starts a chosen
 * intent, with or without a result, and buildResult turns a returned intent into a map of progress
 * fields that depend on the player's SourceType. The activity given at construction serves both as
 * the Context for package queries and as the starter of intents.
 */
package io.telrivo.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ExternalPlayerLauncher {
    public static final android.net.Uri SAMPLE_URI;
    /**
     * Lookup table from package name to TrackDescriptor; listPlayers reads it as a Map, so a
     * package missing here never appears in the player list, whatever it can open.
     */
    public static final java.lang.Object EXTERNAL_PLAYERS;
    public final io.telrivo.player.MainActivity activity;
    public final io.flutter.plugin.common.MethodChannel channel;
    public io.telrivo.player.SourceType activePlayer;
    public io.flutter.plugin.common.MethodChannel.Result pendingResult;

    static {
        android.net.Uri uri = android.net.Uri.parse("https://example.invalid/video.mp4");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
        SAMPLE_URI = uri;
        // Each descriptor holds a SourceType (field family), a number (field tier, sent as tier)
        // and an optional activity class name; the SourceType decides which extras buildResult
        // reads and whether reportsProgress is true.
        EXTERNAL_PLAYERS = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
                new kotlin.Pair("org.videolan.vlc", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.VLC, 1, "org.videolan.vlc.gui.video.VideoPlayerActivity")),
                new kotlin.Pair("com.mxtech.videoplayer.ad", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.MX, 1, null)),
                new kotlin.Pair("com.mxtech.videoplayer.pro", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.MX, 1, null)),
                new kotlin.Pair("com.example.player", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.MX, 2, null)),
                new kotlin.Pair("is.xyz.mpv", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.MX, 2, null)),
                new kotlin.Pair("org.xbmc.kodi", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.BASIC, 3, null)),
                new kotlin.Pair("com.newin.nplayer.pro", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.BASIC, 3, null)),
                new kotlin.Pair("com.kmplayer", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.BASIC, 3, null)),
                new kotlin.Pair("dev.example.nextplayer", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.BASIC, 3, null)),
                new kotlin.Pair("org.example.nova", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.BASIC, 3, null)),
                new kotlin.Pair("video.player.videoplayer", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.BASIC, 3, null)),
                new kotlin.Pair("com.bsplayer.bspandroid.free", new io.telrivo.player.TrackDescriptor(io.telrivo.player.SourceType.BASIC, 3, null))
        });
    }

    /**
     * Opens a channel on the messenger under the external_player name and hands it a
     * MethodCallRouter built with kind 2 and this launcher.
     */
    public ExternalPlayerLauncher(io.telrivo.player.MainActivity activity, io.flutter.plugin.common.BinaryMessenger messenger) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.channel = new io.flutter.plugin.common.MethodChannel(messenger, "io.telrivo.player/external_player");
        this.channel.setMethodCallHandler(new io.telrivo.player.MethodCallRouter(2, this));
    }

    /**
     * Always returns a map with started set to true and the given resultCode. It adds progress
     * fields only when the intent has extras and the type is one of the two that read them. A
     * numeric extra of any Number subtype is widened to Long, and any other value is ignored.
     * Example: for the type that reads extra_position, resultCode -1 with extra_position 90000 and
     * extra_duration 0 yields started, resultCode and endUnknown but no position, since
     * putPositionAndDuration needs a positive duration.
     */
    public static java.util.HashMap buildResult(io.telrivo.player.SourceType type, int resultCode, android.content.Intent intent) {
        BaseBundle extras;
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            extras = null;
        }
        java.util.HashMap result = new java.util.HashMap();
        result.put("started", true);
        result.put("resultCode", java.lang.Integer.valueOf(resultCode));
        if (extras != null) {
            if (type != null) {
                switch (type) {
                    case VLC: {
                        java.lang.Object positionValue = extras.get("extra_position");
                        java.lang.Long position = positionValue instanceof java.lang.Number ? java.lang.Long.valueOf(((java.lang.Number) positionValue).longValue()) : null;
                        java.lang.Object durationValue = extras.get("extra_duration");
                        java.lang.Long duration = durationValue instanceof java.lang.Number ? java.lang.Long.valueOf(((java.lang.Number) durationValue).longValue()) : null;
                        io.telrivo.player.ExternalPlayerLauncher.putPositionAndDuration(result, position, duration);
                        // -1 is Android's RESULT_OK, so endUnknown is set only for a successful
                        // return whose duration is missing or not positive.
                        if (resultCode == Activity.RESULT_OK && (duration == null || duration.longValue() <= 0)) {
                            result.put("endUnknown", true);
                        }
                        break;
                    }
                    case MX: {
                        java.lang.Object positionValue = extras.get("position");
                        java.lang.Long position = positionValue instanceof java.lang.Number ? java.lang.Long.valueOf(((java.lang.Number) positionValue).longValue()) : null;
                        java.lang.Object durationValue = extras.get("duration");
                        java.lang.Long duration = durationValue instanceof java.lang.Number ? java.lang.Long.valueOf(((java.lang.Number) durationValue).longValue()) : null;
                        io.telrivo.player.ExternalPlayerLauncher.putPositionAndDuration(result, position, duration);
                        // completed is added only when end_by tests equal to playback_completion;
                        // the map never carries completed as false.
                        if (kotlin.jvm.internal.Intrinsics.areEqual(extras.getString("end_by"), "playback_completion")) {
                            result.put("completed", true);
                        }
                        break;
                    }
                    // BASIC and any other type add nothing beyond started and resultCode, as do a
                    // null type and missing extras.
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Starts the intent either for a result or plainly and reports whether the start call went
     * through. Only ActivityNotFoundException and SecurityException become false, after a warning
     * that names the player; any other exception propagates. true means the system accepted the
     * start, not that playback finished.
     */
    public final boolean launch(android.content.Intent intent, boolean forResult, java.lang.String name) {
        Activity activity = this.activity;
        if (forResult) {
            try {
                // Android hands 20004 back as the request code with the result, so any handler for
                // this result has to test for the same number.
                activity.startActivityForResult(intent, 20004);
            } catch (android.content.ActivityNotFoundException e) {
                android.util.Log.w("telrivo", "external player gone: ".concat(name), e);
                return false;
            } catch (java.lang.SecurityException e) {
                android.util.Log.w("telrivo", "external player refused: ".concat(name), e);
                return false;
            }
            return true;
        }
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.w("telrivo", "external player gone: ".concat(name), e);
            return false;
        } catch (java.lang.SecurityException e) {
            android.util.Log.w("telrivo", "external player refused: ".concat(name), e);
            return false;
        }
        return true;
    }

    /**
     * Returns the supported players installed on the device as maps with the keys package,
     * activity, label, icon, tier and reportsProgress, in the order set by the final sort. The
     * query matches activities that handle VIEW for a video URI. Each match is then filtered by
     * the EXTERNAL_PLAYERS table and deduplicated by package, and an empty query yields an empty
     * list.
     */
    public final java.util.ArrayList listPlayers() throws java.io.IOException {
        Context context = this.activity;
        android.content.pm.PackageManager packageManager = context.getPackageManager();
        android.content.Intent viewIntent = new android.content.Intent("android.intent.action.VIEW").setDataAndType(io.telrivo.player.ExternalPlayerLauncher.SAMPLE_URI, "video/*");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(viewIntent, "setDataAndType(...)");
        java.util.List<ResolveInfo> listQueryIntentActivities = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_ALL);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(listQueryIntentActivities, "queryIntentActivities(...)");
        // icon edge of 36dp, kept between 48 and 192 pixels
        int iconSize = kotlin.ranges.RangesKt.coerceIn((int) (36 * context.getResources().getDisplayMetrics().density), 48, 192);
        java.util.HashSet seenPackages = new java.util.HashSet();
        java.util.ArrayList players = new java.util.ArrayList();
        Iterator<ResolveInfo> it = listQueryIntentActivities.iterator();
        while (it.hasNext()) {
            android.content.pm.ResolveInfo resolveInfo = it.next();
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            io.telrivo.player.TrackDescriptor trackDescriptor = (io.telrivo.player.TrackDescriptor) ((Map) io.telrivo.player.ExternalPlayerLauncher.EXTERNAL_PLAYERS).get(activityInfo.packageName);
            // HashSet.add returns false for a package already seen, so only the first resolved
            // activity of each listed package is kept, and unlisted packages are dropped before
            // any icon work.
            if (trackDescriptor == null || !seenPackages.add(activityInfo.packageName)) {
                continue;
            }
            kotlin.Pair packageEntry = new kotlin.Pair("package", activityInfo.packageName);
            kotlin.Pair activityEntry = new kotlin.Pair("activity", activityInfo.name);
            kotlin.Pair labelEntry = new kotlin.Pair("label", resolveInfo.loadLabel(packageManager).toString());
            android.graphics.drawable.Drawable icon = resolveInfo.loadIcon(packageManager);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(icon, "loadIcon(...)");
            android.graphics.Bitmap bitmap;
            // A bitmap icon is rescaled directly; any other drawable, or a BitmapDrawable without
            // a bitmap, is drawn onto a fresh ARGB_8888 bitmap, so every icon comes out iconSize
            // by iconSize.
            if (icon instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) icon).getBitmap() != null) {
                bitmap = android.graphics.Bitmap.createScaledBitmap(((android.graphics.drawable.BitmapDrawable) icon).getBitmap(), iconSize, iconSize, true);
            } else {
                bitmap = android.graphics.Bitmap.createBitmap(iconSize, iconSize, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                icon.setBounds(0, 0, iconSize, iconSize);
                icon.draw(canvas);
            }
            kotlin.jvm.internal.Intrinsics.checkNotNull(bitmap);
            java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
            byte[] png;
            try {
                // PNG is lossless, so the quality value 100 does not change the encoded bytes.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                png = byteArrayOutputStream.toByteArray();
            } catch (java.lang.Throwable th) {
                try {
                    throw th;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(byteArrayOutputStream, th);
                }
            }
            byteArrayOutputStream.close();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(png, "use(...)");
            java.util.Map entry = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
                    packageEntry,
                    activityEntry,
                    labelEntry,
                    new kotlin.Pair("icon", png),
                    new kotlin.Pair("tier", trackDescriptor.tier),
                    new kotlin.Pair("reportsProgress", java.lang.Boolean.valueOf(trackDescriptor.family != io.telrivo.player.SourceType.BASIC))
            });
            // The descriptor travels with its map into the sort, and after sorting only the map
            // half of each pair is returned.
            players.add(new kotlin.Pair(trackDescriptor, entry));
        }
        kotlin.jvm.functions.Function1[] comparators = {new io.telrivo.player.PlayerSortKey(5), new io.telrivo.player.PlayerSortKey(6)};
        java.lang.Iterable sorted = kotlin.collections.CollectionsKt.sortedWith(players, kotlin.comparisons.ComparisonsKt.compareBy(comparators));
        java.util.ArrayList playerMaps = new java.util.ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(sorted, 10));
        for (kotlin.Pair pair : (java.lang.Iterable<kotlin.Pair>) sorted) {
            playerMaps.add((java.util.Map) pair.getSecond());
        }
        return playerMaps;
    }

    /**
     * Adds position and duration together or not at all: both must be present and duration must be
     * above 0. position is stored after passing through RangesKt.coerceIn with the bounds 0 and duration,
     * and duration is stored unchanged; for example, duration 0 or a missing position adds neither
     * key.
     */
    public static final void putPositionAndDuration(java.util.HashMap<java.lang.String, java.lang.Object> hashMap, java.lang.Long position, java.lang.Long duration) {
        if (position != null && duration != null && duration.longValue() > 0) {
            hashMap.put("position", java.lang.Long.valueOf(kotlin.ranges.RangesKt.coerceIn(position.longValue(), 0L, duration.longValue())));
            hashMap.put("duration", duration);
        }
    }
}
