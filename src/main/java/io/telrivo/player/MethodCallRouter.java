/*
 * Serves named method calls for three kinds of target, chosen by the type field. With type 0 it
 * uses an InstallPermissionHandler to check the network and free storage, launch APK installs and
 * open the unknown-sources settings page. With type 2 it lists and launches external video players
 * through an ExternalPlayerLauncher. Any other type treats the target as a Context and stores or
 * reads proxy settings held in ProxyRouter statics under the router's lock. The same object also
 * acts as a MediaCodecSelector wrapping another selector, and its createMediaSource builds a media source.
 * Replies that must wait are parked in pendingResult fields, and a parked reply is answered before
 * a new one replaces it.
 */
package io.telrivo.player;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The value of type decides which onMethodCall branch runs and what target is cast to: 0 needs an
 * InstallPermissionHandler, 2 an ExternalPlayerLauncher, and every other value a Context.
 * getDecoderInfos and createMediaSource cast target to MediaCodecSelector and MediaSource.Factory
 * whatever the type, so a wrong
 * pairing fails with ClassCastException at the first cast.
 */
public final class MethodCallRouter implements io.flutter.plugin.common.MethodChannel.MethodCallHandler, androidx.media3.exoplayer.source.MediaSource.Factory, MediaCodecSelector {
   public final int type;
   public final Object target;

   /**
    * No check ties type to target; both are stored as given and stay fixed for the life of the
    * object.
    */
   public MethodCallRouter(int type, Object target) {
      this.type = type;
      this.target = target;
   }

   @Override
   public List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
         throws MediaCodecUtil.DecoderQueryException {
      // The wrapped selector answers first with the same three flags, and its
      // DecoderQueryException propagates unchanged.
      MediaCodecSelector selector = (MediaCodecSelector) this.target;
      List decoders = selector.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
      // Only MIME types that MimeTypes.isVideo accepts go through CodecFilters.filterCodecs; every other
      // type gets the wrapped list back untouched.
      if (androidx.media3.common.MimeTypes.isVideo(mimeType)) {
         return CodecFilters.filterCodecs(decoders);
      }
      return decoders;
   }

   @Override
   public androidx.media3.exoplayer.source.MediaSource createMediaSource(androidx.media3.common.MediaItem mediaItem) {
      // Source creation is delegated entirely to target, used as a MediaSource.Factory, with the
      // media item.
      return ((androidx.media3.exoplayer.source.MediaSource.Factory) this.target).createMediaSource(mediaItem);
   }

   @Override
   public void onMethodCall(io.flutter.plugin.common.MethodCall call, io.flutter.plugin.common.MethodChannel.Result result) {
      switch (this.type) {
         case 0: {
            InstallPermissionHandler handler = (InstallPermissionHandler) this.target;
            MainActivity activity = handler.activity;
            // path starts empty, so a missing "path" argument leaves it as the empty string;
            // availableSpaceBytes and installApk both read it, and one call reaches at most one of
            // them.
            String path = "";
            switch (call.method) {
               case "isUnmeteredNetwork": {
                  // A null service or one of another type leaves manager null, and the reply is
                  // then false.
                  Object service = activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                  ConnectivityManager manager;
                  if (service instanceof ConnectivityManager) {
                     manager = (ConnectivityManager) service;
                  } else {
                     manager = null;
                  }

                  boolean unmetered;
                  if (manager == null) {
                     unmetered = false;
                  } else {
                     Object outcome;
                     // Any throwable from the network queries is caught into outcome through
                     // kotlin.ResultKt.createFailure, and a kotlin.Result.Failure outcome is reported
                     // as false below.
                     try {
                        // No active network, no capabilities for it, or either capability missing
                        // all give false; for example, an unmetered network without the internet
                        // capability reports false.
                        Network activeNetwork = manager.getActiveNetwork();
                        NetworkCapabilities capabilities;
                        boolean hasUnmeteredInternet;
                        if (activeNetwork != null
                              && (capabilities = manager.getNetworkCapabilities(activeNetwork)) != null
                              && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                              && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                           hasUnmeteredInternet = true;
                        } else {
                           hasUnmeteredInternet = false;
                        }
                        outcome = hasUnmeteredInternet;
                     } catch (Throwable e) {
                        outcome = kotlin.ResultKt.createFailure(e);
                     }
                     // The cast to Boolean relies on every outcome that is not a Result.Failure being the
                     // Boolean assigned above.
                     unmetered = (Boolean) (outcome instanceof kotlin.Result.Failure ? Boolean.FALSE : outcome);
                  }

                  result.success(unmetered);
                  return;
               }
               case "availableSpaceBytes": {
                  // A "path" argument that is not a String fails this cast with ClassCastException
                  // before any fallback applies.
                  String requestedPath = (String) call.argument("path");
                  if (requestedPath != null) {
                     path = requestedPath;
                  }

                  File file;
                  // An empty path means the app's files directory.
                  if (path.length() > 0) {
                     file = new File(path);
                  } else {
                     file = activity.getFilesDir();
                  }

                  // walk up to the nearest existing directory
                  while (file != null && !file.exists()) {
                     // Example: for /data/x/new/file.bin where only /data/x exists, the loop steps
                     // up twice and measures /data/x; a relative path with no existing ancestor
                     // ends in null.
                     file = file.getParentFile();
                  }

                  // When no ancestor exists, the files directory is measured instead.
                  File existing = file == null ? activity.getFilesDir() : file;
                  Object outcome;
                  try {
                     // A StatFs failure becomes the outcome and is mapped to -1 below.
                     outcome = new StatFs(existing.getAbsolutePath()).getAvailableBytes();
                  } catch (Throwable e) {
                     outcome = kotlin.ResultKt.createFailure(e);
                  }

                  // -1 is the reply for every failure, so a negative value means unknown and not
                  // zero bytes free.
                  Long available = ((Number) (outcome instanceof kotlin.Result.Failure ? -1L : outcome)).longValue();
                  result.success(available);
                  return;
               }
               case "installApk": {
                  String requestedPath = (String) call.argument("path");
                  if (requestedPath != null) {
                     path = requestedPath;
                  }

                  Map response;
                  // Paths that StringsKt.isBlank accepts are answered "failed" without touching the file
                  // system.
                  if (kotlin.text.StringsKt.isBlank(path)) {
                     response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "failed"));
                  } else {
                     File apk = new File(path);
                     // Missing files and directories fail here, before any canonical path is read.
                     if (apk.exists() && apk.isFile()) {
                        Object apkPathOutcome;
                        try {
                           // A canonical path has "." and ".." segments and symbolic links
                           // resolved, so the check below compares resolved locations rather than
                           // the text the caller sent.
                           apkPathOutcome = apk.getCanonicalPath();
                        } catch (Throwable e) {
                           apkPathOutcome = kotlin.ResultKt.createFailure(e);
                        }
                        String apkPath = (String) (apkPathOutcome instanceof kotlin.Result.Failure ? null : apkPathOutcome);

                        if (apkPath == null) {
                           response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "failed"));
                        } else {
                           Object filesDirOutcome;
                           try {
                              filesDirOutcome = activity.getFilesDir().getCanonicalPath();
                           } catch (Throwable e) {
                              filesDirOutcome = kotlin.ResultKt.createFailure(e);
                           }
                           // The two directories are canonicalized the same way as the APK path.
                           // One whose canonical path can't be read stays null and drops out of
                           // the check; if both are null, every APK fails.
                           String filesDir = (String) (filesDirOutcome instanceof kotlin.Result.Failure ? null : filesDirOutcome);

                           Object cacheDirOutcome;
                           try {
                              cacheDirOutcome = activity.getCacheDir().getCanonicalPath();
                           } catch (Throwable e) {
                              cacheDirOutcome = kotlin.ResultKt.createFailure(e);
                           }
                           String cacheDir = (String) (cacheDirOutcome instanceof kotlin.Result.Failure ? null : cacheDirOutcome);

                           // only APKs inside the app's own files or cache directory may be installed
                           if (filesDir != null && kotlin.text.StringsKt.startsWith(apkPath, filesDir + File.separator, false)
                                 || cacheDir != null && kotlin.text.StringsKt.startsWith(apkPath, cacheDir + File.separator, false)) {
                              // Permission is checked only after the path passes; without it the
                              // reply is "permission_required" and nothing is launched.
                              if (!handler.canRequestInstalls()) {
                                 response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "permission_required"));
                              } else {
                                 Object uriOutcome;
                                 try {
                                    // The authority is the package name plus ".externalplayer",
                                    // the same one the open branch uses; getUriForFile throws
                                    // IllegalArgumentException for a file outside the paths that
                                    // provider shares, and that lands in uriError.
                                    uriOutcome = FileProvider.getUriForFile(activity,
                                          activity.getPackageName() + ".externalplayer", apk);
                                 } catch (Throwable e) {
                                    uriOutcome = kotlin.ResultKt.createFailure(e);
                                 }

                                 Throwable uriError = (uriOutcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) uriOutcome).exception : null);
                                 if (uriError == null) {
                                    Uri uri = (Uri) uriOutcome;
                                    // The installer gets the content URI with the package-archive
                                    // MIME type and two added flags, never the raw file path.
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // "launched" means only that the installer activity started,
                                    // not that installation finished; a missing activity and a
                                    // SecurityException both map to "unavailable", and any other
                                    // exception maps to "failed".
                                    try {
                                       activity.startActivity(intent);
                                       response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "launched"));
                                    } catch (ActivityNotFoundException e) {
                                       // Only the exception's simple class name is logged, not its
                                       // message or the path.
                                       Log.w("telrivo", "[UPDATE] installer activity unavailable ("
                                             + e.getClass().getSimpleName() + ")");
                                       response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "unavailable"));
                                    } catch (SecurityException e) {
                                       Log.w("telrivo", "[UPDATE] installer activity denied ("
                                             + e.getClass().getSimpleName() + ")");
                                       response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "unavailable"));
                                    } catch (Exception e) {
                                       Log.w("telrivo", "[UPDATE] installer launch error ("
                                             + e.getClass().getSimpleName() + ")");
                                       response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "failed"));
                                    }
                                 } else {
                                    Log.w("telrivo", "[UPDATE] FileProvider URI error ("
                                          + uriError.getClass().getSimpleName() + ")");
                                    response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "failed"));
                                 }
                              }
                           } else {
                              response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "failed"));
                           }
                        }
                     } else {
                        response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("status", "failed"));
                     }
                  }

                  result.success(response);
                  return;
               }
               case "canRequestPackageInstalls": {
                  // The permission state is read fresh on every call; nothing is cached.
                  result.success(handler.canRequestInstalls());
                  return;
               }
               case "openUnknownAppSourcesSettings": {
                  // Below API 26, or when installs are already allowed, the settings page is
                  // skipped and the reply at the end reports granted true.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !handler.canRequestInstalls()) {
                     // complete a still pending request before starting a new one
                     io.flutter.plugin.common.MethodChannel.Result previous = handler.pendingResult;
                     // The earlier caller is answered with opened false and the current permission
                     // state, so overlapping requests each get a reply; pendingResult is cleared
                     // first, and a throw while answering is caught and dropped.
                     if (previous != null) {
                        handler.pendingResult = null;
                        try {
                           kotlin.Pair[] entries = new kotlin.Pair[3];
                           entries[0] = new kotlin.Pair("opened", Boolean.FALSE);
                           Boolean granted = handler.canRequestInstalls();
                           entries[1] = new kotlin.Pair("granted", granted);
                           entries[2] = new kotlin.Pair("unavailable", Boolean.FALSE);
                           previous.success(kotlin.collections.MapsKt.mapOf(entries));
                        } catch (Throwable e) {
                           kotlin.ResultKt.createFailure(e);
                        }
                     }

                     // The package: URI points the settings screen at this app's own entry.
                     Uri uri = Uri.parse("package:" + activity.getPackageName());
                     Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri);
                     io.flutter.plugin.common.MethodChannel.Result pending = result;
                     // The result is parked before the launch; on success the method returns
                     // without replying and leaves the reply to whatever later reads
                     // handler.pendingResult.
                     handler.pendingResult = pending;

                     try {
                        activity.startActivityForResult(intent, 20010);
                        return;
                     } catch (ActivityNotFoundException e) {
                        // Each catch clears the parked result before replying directly, so it is
                        // answered only once; all three failure paths reply opened false, granted
                        // false, unavailable true and differ only in the log text.
                        handler.pendingResult = null;
                        Log.w("telrivo", "[UPDATE] unknown-sources settings unavailable ("
                              + e.getClass().getSimpleName() + ")");
                        kotlin.Pair[] entries = new kotlin.Pair[3];
                        entries[0] = new kotlin.Pair("opened", Boolean.FALSE);
                        entries[1] = new kotlin.Pair("granted", Boolean.FALSE);
                        entries[2] = new kotlin.Pair("unavailable", Boolean.TRUE);
                        pending.success(kotlin.collections.MapsKt.mapOf(entries));
                        return;
                     } catch (SecurityException e) {
                        handler.pendingResult = null;
                        Log.w("telrivo", "[UPDATE] unknown-sources settings denied ("
                              + e.getClass().getSimpleName() + ")");
                        kotlin.Pair[] entries = new kotlin.Pair[3];
                        entries[0] = new kotlin.Pair("opened", Boolean.FALSE);
                        entries[1] = new kotlin.Pair("granted", Boolean.FALSE);
                        entries[2] = new kotlin.Pair("unavailable", Boolean.TRUE);
                        pending.success(kotlin.collections.MapsKt.mapOf(entries));
                        return;
                     } catch (Exception e) {
                        handler.pendingResult = null;
                        Log.w("telrivo", "[UPDATE] unknown-sources settings error ("
                              + e.getClass().getSimpleName() + ")");
                        kotlin.Pair[] entries = new kotlin.Pair[3];
                        entries[0] = new kotlin.Pair("opened", Boolean.FALSE);
                        entries[1] = new kotlin.Pair("granted", Boolean.FALSE);
                        entries[2] = new kotlin.Pair("unavailable", Boolean.TRUE);
                        pending.success(kotlin.collections.MapsKt.mapOf(entries));
                        return;
                     }
                  }

                  // Reached only when the settings page is not needed.
                  kotlin.Pair[] entries = new kotlin.Pair[3];
                  entries[0] = new kotlin.Pair("opened", Boolean.FALSE);
                  entries[1] = new kotlin.Pair("granted", Boolean.TRUE);
                  entries[2] = new kotlin.Pair("unavailable", Boolean.FALSE);
                  Map response = kotlin.collections.MapsKt.mapOf(entries);
                  result.success(response);
                  return;
               }
               default:
                  break;
            }

            result.notImplemented();
            return;
         }
         case 2: {
            // Method names other than "list" and "open" fall through to notImplemented().
            ExternalPlayerLauncher launcher = (ExternalPlayerLauncher) this.target;
            String method = call.method;
            if (method.equals("list")) {
               io.flutter.plugin.common.MethodChannel.Result pending = result;
               // list runs on a new thread in a ReadReply built with 8, the launcher and the
               // result; this branch sends no reply of its own.
               new Thread(new ReadReply(8, launcher, pending)).start();
            } else if (method.equals("open")) {
               // Each missing string argument becomes the empty string, and an empty activity or
               // url ends in started false below.
               String packageName = (String) call.argument("package");
               if (packageName == null) {
                  packageName = "";
               }

               String activityName = (String) call.argument("activity");
               if (activityName == null) {
                  activityName = "";
               }

               String url = (String) call.argument("url");
               if (url == null) {
                  url = "";
               }

               String title = (String) call.argument("title");
               if (title == null) {
                  title = "";
               }

               Number position = (Number) call.argument("positionMs");
               // A missing positionMs becomes 0, and any Number is widened to long; for example,
               // an Integer 90000 becomes 90000L.
               long positionMs = (position == null ? Integer.valueOf(0) : position).longValue();
               List subtitleMaps = (List) call.argument("subtitles");
               if (subtitleMaps == null) {
                  // Elements are later cast to Map, so a list holding anything else throws
                  // ClassCastException in the subtitle loop.
                  subtitleMaps = kotlin.collections.CollectionsKt.emptyList();
               }

               Integer subtitleOn = (Integer) call.argument("subtitleOn");
               // -1 means no subtitle is selected; the index points into the raw subtitles
               // argument, not into the filtered list built below.
               int subtitleIndex = subtitleOn != null ? subtitleOn.intValue() : -1;
               // Only packages found in EXTERNAL_PLAYERS are launched; any other package gets
               // started false.
               TrackDescriptor player = (TrackDescriptor) ((Map) ExternalPlayerLauncher.EXTERNAL_PLAYERS).get(packageName);

               if (player != null) {
                  // A non-null activityClass replaces the activity name for the first launch attempt, and
                  // the caller's activity is kept for a retry.
                  String overrideActivity = player.activityClass;
                  SourceType tier = player.family;
                  if (activityName.length() != 0 && url.length() != 0) {
                     // a plain path is shared through the FileProvider, anything else is parsed as a URI
                     boolean localFile = kotlin.text.StringsKt.startsWith(url, "/", false);
                     Uri uri;
                     if (localFile) {
                        Object uriOutcome;
                        try {
                           MainActivity activity = launcher.activity;
                           String ownPackage = activity.getPackageName();
                           // If getUriForFile throws, the reply is started false at once, before
                           // any parked result is touched.
                           uriOutcome = FileProvider.getUriForFile(activity, ownPackage + ".externalplayer", new File(url));
                        } catch (Throwable e) {
                           uriOutcome = kotlin.ResultKt.createFailure(e);
                        }

                        Throwable uriError = (uriOutcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) uriOutcome).exception : null);
                        if (uriError != null) {
                           Log.w("telrivo", "no content uri for ".concat(url), uriError);
                           Map response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("started", Boolean.FALSE));
                           result.success(response);
                           return;
                        }

                        uri = (Uri) uriOutcome;
                     } else {
                        // Anything that isn't a plain path is parsed as given, and no flag is
                        // added for it.
                        uri = Uri.parse(url);
                     }

                     Intent intent = new Intent("android.intent.action.VIEW");
                     intent.setDataAndType(uri, "video/*");
                     intent.setClassName(packageName, overrideActivity == null ? activityName : overrideActivity);
                     if (localFile) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     }

                     if (title.length() > 0) {
                        intent.putExtra("title", title);
                     }

                     ArrayList subtitles = new ArrayList<>();
                     // Entries whose url is missing, not a String or empty are dropped, and name
                     // and fileName default to empty strings. Example: [{url:""}, {url:"a.srt",
                     // name:"EN"}] yields one UriRequest for a.srt named EN with an empty
                     // fileName.
                     for (Map subtitleMap : (List<Map>) subtitleMaps) {
                        Object urlValue = subtitleMap.get("url");
                        String subtitleUrl;
                        if (urlValue instanceof String) {
                           subtitleUrl = (String) urlValue;
                        } else {
                           subtitleUrl = null;
                        }

                        UriRequest subtitle;
                        if (subtitleUrl != null) {
                           if (subtitleUrl.length() <= 0) {
                              subtitleUrl = null;
                           }

                           if (subtitleUrl != null) {
                              Uri subtitleUri = Uri.parse(subtitleUrl);
                              Object nameValue = subtitleMap.get("name");
                              String name;
                              if (nameValue instanceof String) {
                                 name = (String) nameValue;
                              } else {
                                 name = null;
                              }

                              if (name == null) {
                                 name = "";
                              }

                              Object fileNameValue = subtitleMap.get("fileName");
                              String fileName;
                              if (fileNameValue instanceof String) {
                                 fileName = (String) fileNameValue;
                              } else {
                                 fileName = null;
                              }

                              if (fileName == null) {
                                 fileName = "";
                              }

                              subtitle = new UriRequest(subtitleUri, name, fileName);
                           } else {
                              subtitle = null;
                           }
                        } else {
                           subtitle = null;
                        }

                        if (subtitle != null) {
                           subtitles.add(subtitle);
                        }
                     }

                     // The selected entry is found by index in the raw list, then matched in the
                     // filtered list by comparing candidate.uri.toString() with its url through
                     // Intrinsics.areEqual. With the example above, subtitleOn 1 selects a.srt, while
                     // subtitleOn 0 or 5 leaves selected null.
                     Map selectedMap = (Map) (subtitleIndex >= 0 && subtitleIndex < subtitleMaps.size()
                           ? subtitleMaps.get(subtitleIndex) : null);
                     UriRequest selected = null;
                     if (selectedMap != null) {
                        int size = subtitles.size();
                        for (int index = 0; index < size; index++) {
                           UriRequest candidate = (UriRequest) subtitles.get(index);
                           if (kotlin.jvm.internal.Intrinsics.areEqual(candidate.uri.toString(), selectedMap.get("url"))) {
                              selected = candidate;
                              break;
                           }
                        }
                     }

                     // player-specific extras for position and subtitles
                     int ordinal = tier.ordinal();
                     // Ordinal 0 gets the title, from_start, a long position and one subtitle
                     // location; ordinal 1 gets return_result, an int position and the parallel
                     // subs arrays; ordinal 2 adds nothing; any other ordinal throws
                     // NoWhenBranchMatchedException.
                     if (ordinal != 0) {
                        if (ordinal != 1) {
                           if (ordinal != 2) {
                              throw new kotlin.NoWhenBranchMatchedException();
                           }
                        } else {
                           intent.putExtra("return_result", true);
                           if (positionMs > 0L) {
                              // This tier takes position as an int, so larger values are clamped;
                              // for example, 3000000000 ms becomes 2147483647.
                              intent.putExtra("position", (int) (positionMs > Integer.MAX_VALUE ? Integer.MAX_VALUE : positionMs));
                           }

                           if (!subtitles.isEmpty()) {
                              // All three arrays are built in the same order from the same
                              // filtered list, so index i in subs, subs.name and subs.filename
                              // describes one subtitle.
                              ArrayList uris = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(subtitles, 10));
                              int size = subtitles.size();
                              for (int index = 0; index < size; index++) {
                                 uris.add(((UriRequest) subtitles.get(index)).uri);
                              }
                              intent.putExtra("subs", (Parcelable[]) uris.toArray(new Parcelable[0]));

                              ArrayList names = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(subtitles, 10));
                              int namesSize = subtitles.size();
                              for (int index = 0; index < namesSize; index++) {
                                 names.add(((UriRequest) subtitles.get(index)).name);
                              }
                              intent.putExtra("subs.name", (String[]) names.toArray(new String[0]));

                              ArrayList fileNames = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(subtitles, 10));
                              int fileNamesSize = subtitles.size();
                              for (int index = 0; index < fileNamesSize; index++) {
                                 fileNames.add(((UriRequest) subtitles.get(index)).fileName);
                              }
                              intent.putExtra("subs.filename", (String[]) fileNames.toArray(new String[0]));

                              if (selected != null) {
                                 // subs.enable holds only the selected URI, and is set only when
                                 // the selection survived filtering.
                                 intent.putExtra("subs.enable", new Parcelable[]{selected.uri});
                              }
                           }
                        }
                     } else {
                        if (title.length() > 0) {
                           intent.putExtra("item_title", title);
                        }

                        // This tier takes position as a long, with no clamp.
                        intent.putExtra("from_start", false);
                        if (positionMs > 0L) {
                           intent.putExtra("position", positionMs);
                        }

                        if (selected != null) {
                           intent.putExtra("subtitles_location", selected.uri.toString());
                        }
                     }

                     // Every tier except BASIC counts as awaiting a result, and that flag is
                     // passed to startPlayer.
                     boolean awaitsResult = tier != SourceType.BASIC;
                     if (awaitsResult) {
                        // a previous launch still waiting for its result counts as started
                        try {
                           // The old result is answered and cleared before the new launch, so its
                           // caller is not left waiting even if this launch fails; exceptions from
                           // that reply are caught and dropped.
                           io.flutter.plugin.common.MethodChannel.Result previous = launcher.pendingResult;
                           if (previous != null) {
                              previous.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("started", Boolean.TRUE)));
                           }
                        } catch (Throwable e) {
                           kotlin.ResultKt.createFailure(e);
                        }

                        launcher.pendingResult = null;
                     }

                     // When the override activity fails to start and differs from the caller's
                     // activity, the same intent is retried with the caller's activity; a null
                     // override gets no retry.
                     boolean started = launcher.launch(intent, awaitsResult, packageName);
                     if (!started && overrideActivity != null && !overrideActivity.equals(activityName)) {
                        intent.setClassName(packageName, activityName);
                        started = launcher.launch(intent, awaitsResult, packageName);
                     }

                     if (!started) {
                        Map response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("started", Boolean.FALSE));
                        result.success(response);
                        return;
                     }

                     if (awaitsResult) {
                        // On success, an awaiting tier parks this result and records its tier in
                        // activePlayer instead of replying now; BASIC replies started true at
                        // once.
                        launcher.pendingResult = result;
                        launcher.activePlayer = tier;
                        return;
                     }

                     Map response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("started", Boolean.TRUE));
                     result.success(response);
                     return;
                  }
               }

               // Reached for an unknown package or for an empty activity or url.
               Map response = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("started", Boolean.FALSE));
               result.success(response);
            } else {
               result.notImplemented();
            }
            return;
         }
         default: {
            // Every type other than 0 and 2, including 1, arrives here with target as a Context.
            Context context = (Context) this.target;
            String method = call.method;
            if (method.equals("set")) {
               // Arguments that are not a Map are replaced by emptyMap(), and every lookup below
               // then runs against that map.
               Object arguments = call.arguments;
               Map settings;
               if (arguments instanceof Map) {
                  settings = (Map) arguments;
               } else {
                  settings = null;
               }

               if (settings == null) {
                  settings = kotlin.collections.MapsKt.emptyMap();
               }

               ProxyRouter router = ProxyRouter.INSTANCE;
               // Defaults are mode "system", empty host, port 80, and empty username and password;
               // a value of the wrong type counts as missing.
               Object modeValue = settings.get("mode");
               String mode;
               if (modeValue instanceof String) {
                  mode = (String) modeValue;
               } else {
                  mode = null;
               }

               if (mode == null) {
                  mode = "system";
               }

               Object hostValue = settings.get("host");
               String host;
               if (hostValue instanceof String) {
                  host = (String) hostValue;
               } else {
                  host = null;
               }

               if (host == null) {
                  host = "";
               }

               Object portValue = settings.get("port");
               Number portNumber;
               if (portValue instanceof Number) {
                  portNumber = (Number) portValue;
               } else {
                  portNumber = null;
               }

               int port;
               if (portNumber != null) {
                  // intValue truncates a fractional or out-of-range port, and the range check
                  // below rejects any result outside 1 to 65535.
                  port = portNumber.intValue();
               } else {
                  port = 80;
               }

               Object usernameValue = settings.get("username");
               String username;
               if (usernameValue instanceof String) {
                  username = (String) usernameValue;
               } else {
                  username = null;
               }

               if (username == null) {
                  username = "";
               }

               Object passwordValue = settings.get("password");
               String password;
               if (passwordValue instanceof String) {
                  password = (String) passwordValue;
               } else {
                  password = null;
               }

               if (password == null) {
                  password = "";
               }

               // The update runs under the router's lock, the same lock the startSystemProxy
               // branch takes, so proxyConfig and the reinstalled selector change together.
               synchronized (router) {
                  boolean manual = mode.equals("manual");
                  String proxyHost;
                  if (manual) {
                     proxyHost = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.removePrefix(kotlin.text.StringsKt.trim((CharSequence) host).toString(), "http://"), '[', ']');
                  } else {
                     proxyHost = "";
                  }

                  Proxy proxy;
                  // A proxy needs manual mode, a non-empty reshaped host and a port from 1 to
                  // 65535; for example, manual mode with port 0 or 70000 gives no proxy.
                  if (manual && proxyHost.length() != 0 && 1 <= port && port < 65536) {
                     // createUnresolved stores the host name without a DNS lookup at this point.
                     proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, port));
                  } else {
                     proxy = null;
                  }

                  if (!manual || proxy == null) {
                     // The stored port is 0 whenever no proxy is built, so it never reports a port
                     // that isn't in use.
                     port = 0;
                  }

                  PasswordAuthentication authentication;
                  // Credentials are kept only with a manual proxy and a non-empty username; an
                  // empty password is allowed.
                  if (manual && proxy != null && username.length() > 0) {
                     authentication = new PasswordAuthentication(username, password.toCharArray());
                  } else {
                     authentication = null;
                  }

                  // proxyConfig is replaced as a whole and assigned before reinstallSelector runs.
                  ProxyRouter.proxyConfig = new ProxyRouteConfig(mode, proxy, port, authentication);
                  router.reinstallSelector();
                  // Only the mode and two booleans are logged, never the host or the credentials.
                  Log.i("ProxyRouting", "[PROXY] exo mode=" + mode + " manual=" + (proxy != null)
                        + " login=" + (authentication != null));
               }

               result.success(null);
            } else if (method.equals("startSystemProxy")) {
               ProxyRouter router = ProxyRouter.INSTANCE;
               synchronized (router) {
                  // initialized is set before registering and reset if registration throws, so a
                  // later call can retry; a null ConnectivityManager leaves it false.
                  if (!ProxyRouter.initialized) {
                     ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
                     if (manager != null) {
                        ProxyRouter.initialized = true;
                        Object outcome;
                        try {
                           manager.registerDefaultNetworkCallback(new NetworkStateCallback(context));
                           outcome = kotlin.Unit.INSTANCE;
                        } catch (Throwable e) {
                           outcome = kotlin.ResultKt.createFailure(e);
                        }

                        // A non-null throwable from Result.exceptionOrNull leads to a logged warning and a reset
                        // flag rather than a failed reply.
                        Throwable error = outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null;
                        if (error != null) {
                           ProxyRouter.initialized = false;
                           Log.w("ProxyRouting", "[PROXY] can't watch the default network: " + error);
                        }
                     }
                  }
               }

               // The system proxy settings are read on every call, even when registration failed,
               // then stored in lastSystemProxy and sent as the reply.
               Map selection = (Map) (ProxyRouter.lastSystemProxy = ProxyRouter.readSystemProxySettings(context));
               result.success(selection);
            } else {
               result.notImplemented();
            }
            return;
         }
      }
   }
}
