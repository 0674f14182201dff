/*
 * Hosts the Flutter UI and connects its platform channels to Android services: on engine setup it
 * registers a native video view, proxy routing, a device id, intent and file pickers, network
 * state, a multicast lock, picture-in-picture, download notifications and screen/volume controls.
 * A picker call parks its Flutter result in a field until onActivityResult answers it, and
 * onDestroy answers any still waiting with null before dropping the channels, the network callback
 * and the multicast lock. The PiP enabled flag and video size sent over the PiP channel feed
 * buildPipParams, which both the manual and the automatic entry paths use. A VIEW or SEND intent
 * reaches Dart as an onUri call, or through pendingUri and getInitialUri when the intent channel
 * does not exist yet.
 */
package io.telrivo.player

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.util.Rational

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.UUID

class MainActivity : FlutterActivity() {

    /**
     * Set only by setPipEnabled; it drives auto-enter on API 31+ and manual entry in
     * onUserLeaveHint on API 26-30.
     */
    private var pipEnabled = false
    /**
     * Together with videoH this starts as 16:9 and keeps its last value when setPipEnabled omits a
     * size.
     */
    private var videoW = 16
    private var videoH = 9

    companion object {
        /**
         * Request codes tell picker results apart in onActivityResult, which also matches the
         * literals 20004 and 20010.
         */
        private const val REQ_POST_NOTIFICATIONS = 20002
        private const val REQ_PICK_VIDEO = 20001
        private const val PIP_CHANNEL = "io.telrivo.player/pip"
        private const val REQ_PICK_SUBTITLE = 20003
        /**
         * 20 MiB, which is 20,971,520 bytes; it is checked against the size the provider reports
         * and again against the bytes actually copied.
         */
        private const val MAX_SUBTITLE_BYTES = 20L * 1024 * 1024
        private const val DOWNLOAD_CHANNEL = "io.telrivo.player/download"
        private const val MULTICAST_CHANNEL = "io.telrivo.player/multicast"
        private const val INTENT_CHANNEL = "io.telrivo.player/intent"
        private const val NETWORK_CHANNEL = "io.telrivo.player/network"
        private const val SCREEN_CHANNEL = "io.telrivo.player/screen"
    }

    /**
     * Limits the runtime request to one per activity instance, so a denial is not asked again on
     * each download update.
     */
    private var askedForNotifications = false
    /**
     * Holds a URI from onNewIntent that arrived before intentChannel existed; getInitialUri
     * returns it and clears it.
     */
    private var pendingUri: String? = null
    private var intentChannel: MethodChannel? = null
    /**
     * Unlike the other channels this one is not private; it is set in configureFlutterEngine and
     * cleared in onDestroy.
     */
    var networkChannel: MethodChannel? = null
    private var pipChannel: MethodChannel? = null

    /**
     * Set only after registration succeeds, so onDestroy unregisters only a callback that was
     * really registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var installPermission: InstallPermissionHandler? = null
    private var externalPlayers: ExternalPlayerLauncher? = null

    private fun registerNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = NetworkStateCallback(this)
        // A failed registration is logged and leaves networkCallback null; the activity carries on
        // without network updates.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onSuccess { networkCallback = cb }
            .onFailure {
                android.util.Log.w("telrivo", "registerDefaultNetworkCallback failed", it)
            }
    }

    /**
     * Answering a parked picker result with null lets the Dart call finish instead of waiting
     * forever; the handlers are detached before the fields are nulled.
     */
    override fun onDestroy() {
        runCatching { pendingPick?.success(null) }
        pendingPick = null
        runCatching { pendingSubtitlePick?.success(null) }
        pendingSubtitlePick = null
        intentChannel?.setMethodCallHandler(null)
        pipChannel?.setMethodCallHandler(null)
        networkChannel?.setMethodCallHandler(null)
        intentChannel = null
        pipChannel = null
        networkChannel = null
        networkCallback?.let { cb ->
            (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.let { runCatching { it.unregisterNetworkCallback(cb) } }
        }
        networkCallback = null
        // Release the multicast lock so it does not outlive the activity.
        runCatching { multicastLock?.release() }
        multicastLock = null
        installPermission?.reportStatus()
        super.onDestroy()
    }

    private fun ensureNotificationPermission() {
        // Before API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < 33) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        if (askedForNotifications) return
        askedForNotifications = true
        runCatching {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_POST_NOTIFICATIONS)
        }
    }

    /**
     * Holds at most one video-picker result; a new pick answers the older one with null before
     * replacing it.
     */
    private var pendingPick: MethodChannel.Result? = null

    /** Result waiting for the local-subtitle picker. */
    private var pendingSubtitlePick: MethodChannel.Result? = null

    /** Copy a picked subtitle into cacheDir/subtitle-import and re-encode GB18030 text to
     * UTF-8. Returns its name and path, or an `{error}` map when it's too large or can't
     * be opened; other I/O failures are thrown. */
    private fun copyPickedSubtitle(uri: Uri): Map<String, String> {
        val resolver = contentResolver
        var name = "subtitle"
        // A value of -1 means the provider gave no size, and then only the copy loop enforces the
        // cap.
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                // A missing or blank display name keeps the default "subtitle".
                c.getString(0)?.takeIf { it.isNotBlank() }?.let { name = it }
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        if (size > MAX_SUBTITLE_BYTES) return mapOf("error" to "tooLarge")
        val dir = File(cacheDir, "subtitle-import").apply { mkdirs() }
        // Only the part after the last slash becomes the file name, so a later pick with the same
        // name overwrites the earlier copy.
        val out = File(dir, name.substringAfterLast('/'))
        val input = resolver.openInputStream(uri) ?: return mapOf("error" to "unreadable")
        input.use { ins -> out.outputStream().use { os ->
            val buf = ByteArray(64 * 1024); var total = 0L
            while (true) { val n = ins.read(buf); if (n < 0) break
                total += n
                // This covers providers that report no size or a wrong one: for example, a 25 MiB
                // stream stops once the total passes 20,971,520, and the partial file is deleted.
                if (total > MAX_SUBTITLE_BYTES) {
                    os.close(); out.delete()
                    return mapOf("error" to "tooLarge")
                }
                os.write(buf, 0, n)
            }
        } }
        // Runs after both streams are closed, so the whole copied file is on disk.
        normalizeToUtf8(out)
        return mapOf("name" to name, "path" to out.absolutePath)
    }

    /** Re-encodes a GB18030 file to UTF-8 in place; text that already decodes as UTF-8
     * is left untouched. */
    private fun normalizeToUtf8(file: File) {
        // The whole file is read into memory, which the copy cap keeps to at most 20 MiB.
        val bytes = file.readBytes()
        // UTF-8 is tried first, so a file that is valid in both encodings, such as pure ASCII, is
        // left as it is.
        if (decodes(bytes, Charsets.UTF_8)) return
        // If the platform lacks GB18030, forName throws and the file stays as copied; bytes that
        // fit neither encoding are also left unchanged.
        val gb = runCatching { Charset.forName("GB18030") }.getOrNull()
        if (gb != null && decodes(bytes, gb)) file.writeText(String(bytes, gb), Charsets.UTF_8)
    }

    /**
     * REPORT makes malformed or unmappable bytes throw, and runCatching turns that into false;
     * with the default replace action every input would pass.
     */
    private fun decodes(b: ByteArray, cs: Charset): Boolean = runCatching {
        cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b))
    }.isSuccess

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Each channel below shares this messenger; the channel names must match the ones the Dart
        // side opens.
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val factory = ExoVideoViewFactory(messenger)
        flutterEngine.platformViewsController.registry
            .registerViewFactory("telrivo/exoplayer/view", factory)
        val proxyChannel = MethodChannel(messenger, "io.telrivo.player/proxy")
        proxyChannel.setMethodCallHandler(MethodCallRouter(1, applicationContext))
        // The router sends system proxy changes on this channel, and its selector and
        // authenticator answer every connection from here on.
        ProxyRouter.proxyChannel = proxyChannel
        ProxyRouter.enabled = true
        // The authenticator is process-wide, so it answers credential challenges for every
        // connection in the app.
        java.net.Authenticator.setDefault(ProxyAuthenticator.INSTANCE)
        installPermission = InstallPermissionHandler(this, messenger)
        externalPlayers = ExternalPlayerLauncher(this, messenger)
        unnamed.WakelockApiSetup.setUp(unnamed.WakelockApiSetup.INSTANCE, messenger, unnamed.WakelockPlus(this))

        MethodChannel(messenger, "io.telrivo.player/device").setMethodCallHandler { call, result ->
            if (call.method == "id") {
                val ctx = applicationContext
                val androidId = Settings.Secure.getString(ctx.contentResolver,
                    Settings.Secure.ANDROID_ID) ?: ""
                val ids = if (androidId.isNotEmpty()) {
                    listOf(androidId, "", "")
                } else {
                    // Without an Android id, fall back to the DRM device id and a stored random GUID.
                    var drm: MediaDrm? = null
                    val drmId = try {
                        // Any failure, such as the scheme being unsupported or the property being
                        // missing, yields an empty DRM id.
                        drm = MediaDrm(UUID(-1301668207276963122L, -6645017420763422227L))
                        // Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and a
                        // 16-byte id gives 32 characters.
                        drm.getPropertyByteArray("deviceUniqueId").joinToString("") { "%02x".format(it) }
                    } catch (e: Exception) {
                        ""
                    } finally {
                        // Releases the MediaDrm even when the property read throws.
                        drm?.release()
                    }
                    val prefs = ctx.getSharedPreferences("telrivo_dev", Context.MODE_PRIVATE)
                    // The GUID is created once and stored, so later calls return the same value
                    // from the preferences.
                    val guid = prefs.getString("guid", null) ?: UUID.randomUUID().toString().also {
                        prefs.edit().putString("guid", it).apply()
                    }
                    listOf("", drmId, guid)
                }
                result.success(ids)
            } else {
                result.notImplemented()
            }
        }

        intentChannel = MethodChannel(messenger, INTENT_CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInitialUri" -> {
                        // A URI queued by onNewIntent wins over the current intent. The queued one
                        // is returned once, but the fallback reads the intent again on every call.
                        result.success(pendingUri ?: uriFromIntent(intent))
                        pendingUri = null
                    }
                    "pickLocalVideo" -> {
                        pendingPick?.success(null)
                        pendingPick = result
                        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "video/*"
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // If no activity can handle the picker, the call is answered with null at
                        // once instead of being left parked.
                        runCatching { startActivityForResult(picker, REQ_PICK_VIDEO) }
                            .onFailure {
                                pendingPick = null
                                result.success(null)
                            }
                    }
                    "pickLocalSubtitle" -> {
                        pendingSubtitlePick?.success(null)
                        pendingSubtitlePick = result
                        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                            // The wildcard type combined with EXTRA_MIME_TYPES narrows the picker
                            // to text and application documents.
                            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/*", "application/*"))
                        }
                        runCatching { startActivityForResult(picker, REQ_PICK_SUBTITLE) }
                            .onFailure {
                                pendingSubtitlePick = null
                                result.success(null)
                            }
                    }
                    else -> result.notImplemented()
                }
            }
        }

        networkChannel = MethodChannel(messenger, NETWORK_CHANNEL)
        // The channel is created before the callback is registered with this activity.
        registerNetworkCallback()

        MethodChannel(messenger, MULTICAST_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "acquire" -> {
                    // The lock is created once and is reference-counted, so each acquire needs its
                    // own release: two acquire calls and one release still leave it held.
                    if (multicastLock == null) {
                        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                        multicastLock = wifi?.createMulticastLock("telrivo-mdns")
                            ?.apply { setReferenceCounted(true) }
                    }
                    runCatching { multicastLock?.acquire() }
                    // Reports whether a lock object exists, even when acquire itself threw.
                    result.success(multicastLock != null)
                }
                "release" -> {
                    runCatching {
                        // The isHeld check skips release on a lock with no references left, which
                        // a reference-counted lock would reject.
                        multicastLock?.let { lock -> if (lock.isHeld) lock.release() }
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        pipChannel = MethodChannel(messenger, PIP_CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "setPipEnabled" -> {
                        // A missing enabled flag turns PiP off, while a missing width or height
                        // keeps the previous value.
                        pipEnabled = call.argument<Boolean>("enabled") ?: false
                        videoW = call.argument<Int>("width") ?: videoW
                        videoH = call.argument<Int>("height") ?: videoH
                        // Pushes the new params at once, so on API 31+ auto-enter follows the flag
                        // without waiting for a manual entry.
                        applyPipParams()
                        result.success(null)
                    }
                    "enterPip" -> {
                        // Below API 26 this answers false without trying, and an exception during
                        // entry also gives false.
                        val entered = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            runCatching { enterPictureInPictureMode(buildPipParams()) }.getOrDefault(false)
                        result.success(entered)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        MethodChannel(messenger, DOWNLOAD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "update" -> {
                    ensureNotificationPermission()
                    // Missing arguments fall back to an empty title, zero progress, determinate
                    // mode and zero queued items.
                    val service = Intent(this, TelrivoDownloadService::class.java).apply {
                        putExtra("title", call.argument<String>("title") ?: "")
                        putExtra("progress", call.argument<Int>("progress") ?: 0)
                        putExtra("indeterminate", call.argument<Boolean>("indeterminate") ?: false)
                        putExtra("queued", call.argument<Int>("queued") ?: 0)
                    }
                    runCatching {
                        // From API 26 on, the service must be started as a foreground service; a
                        // refusal is logged and Dart still gets success.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service)
                        else startService(service)
                    }.onFailure { Log.w("telrivo", "download service start refused", it) }
                    result.success(null)
                }
                "stop" -> {
                    val service = Intent(this, TelrivoDownloadService::class.java)
                    // The service receives the stop request as an intent action rather than
                    // extras.
                    service.action = "io.telrivo.player.action.STOP_DOWNLOADS"
                    runCatching { startService(service) }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, SCREEN_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "getBrightness" -> {
                    val brightness = window.attributes.screenBrightness
                    // A negative value means the window follows the system brightness, and Dart
                    // receives it as -1.0.
                    result.success(if (brightness < 0f) -1.0 else brightness.toDouble())
                }
                "setVolume" -> {
                    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val value = (call.argument<Double>("value") ?: 0.0).coerceIn(0.0, 1.0)
                    // Scales the fraction to the stream's steps and truncates: with a maximum of
                    // 15, a value of 0.5 gives step 7.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, (value * max).toInt(), 0)
                    result.success(null)
                }
                "getVolume" -> {
                    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                    // Returns a fraction, so step 7 of 15 gives about 0.467; a maximum of 0 gives
                    // 0.0 instead of dividing by zero.
                    result.success(if (max > 0) current.toDouble() / max else 0.0)
                }
                "setBrightness" -> {
                    val value = (call.argument<Double>("value") ?: 0.0).coerceIn(0.0, 1.0)
                    val attrs = window.attributes
                    attrs.screenBrightness = value.toFloat()
                    // The attributes must be assigned back to the window for the new brightness to
                    // apply.
                    window.attributes = attrs
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Created by the multicast channel on the first acquire and released in onDestroy.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Extracts the media URI carried by a VIEW or SEND intent.
     */
    private fun uriFromIntent(intent: Intent?): String? = when (intent?.action) {
        Intent.ACTION_VIEW -> intent.data?.toString()
        // A SEND intent carries its media in EXTRA_STREAM rather than in the intent data.
        Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.toString()
        else -> null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // so getInitialUri also sees it
        val uri = uriFromIntent(intent) ?: return
        val channel = intentChannel
        // Before the engine has configured the intent channel, the URI waits in pendingUri for
        // getInitialUri.
        if (channel == null) pendingUri = uri else channel.invokeMethod("onUri", uri)
    }

    private fun buildPipParams(): PictureInPictureParams {
        val vw = videoW.toFloat()
        val vh = videoH.toFloat()
        // Dividing by at least 1 avoids division by zero when the height is 0 or negative.
        val ratio = vw / if (vh < 1f) 1f else vh
        // Ratios are clamped to between 100:239 and 239:100. For example, 4000x1000 has a ratio of
        // 4, which is above 2.39, so it becomes 239:100, while 1920x1080 passes through as
        // 1920:1080.
        val aspect = when {
            ratio < 100f / 239f -> Rational(100, 239)
            ratio > 2.39f -> Rational(239, 100)
            else -> Rational(if (videoW < 1) 1 else videoW, if (videoH < 1) 1 else videoH)
        }
        val b = PictureInPictureParams.Builder().setAspectRatio(aspect)
        // Auto-enter PiP on leaving the app (API 31+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When PiP is disabled this also turns auto-enter off, so leaving the app no longer
            // shrinks it.
            b.setAutoEnterEnabled(pipEnabled)
        }
        return b.build()
    }

    /** Apply the current PiP params (API 26+); failures are ignored. */
    private fun applyPipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching { setPictureInPictureParams(buildPipParams()) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty pick answers the parked video result with null.
        if (requestCode == REQ_PICK_VIDEO) {
            val result = if (resultCode == RESULT_OK && data != null && data.data != null)
                data.data.toString() else null
            pendingPick?.success(result)
            pendingPick = null
            return
        }
        if (requestCode == REQ_PICK_SUBTITLE) {
            // With no parked result, for example after onDestroy answered it, the pick is ignored.
            val pick = pendingSubtitlePick ?: return
            pendingSubtitlePick = null
            val uri = if (resultCode == RESULT_OK) data?.data else null
            if (uri == null) { pick.success(null); return }
            // Copy off the main thread, then answer on the UI thread.
            Thread {
                val map = runCatching { copyPickedSubtitle(uri) }
                    .getOrElse { mapOf("error" to "unreadable") }
                // Flutter method results must be answered on the main thread; a failure to deliver
                // is swallowed.
                runOnUiThread { runCatching { pick.success(map) } }
            }.start()
            return
        }
        // The pending result is cleared before it is answered, so a second result with this code
        // is ignored.
        if (requestCode == 20004) {
            val launcher = externalPlayers ?: return
            val pending = launcher.pendingResult ?: return
            launcher.pendingResult = null
            pending.success(ExternalPlayerLauncher.buildResult(launcher.activePlayer, resultCode, data))
        }
        if (requestCode == 20010) {
            val handler = installPermission ?: return
            val pending = handler.pendingResult ?: return
            handler.pendingResult = null
            // The settings screen was opened, and granted reflects whether install requests are
            // now allowed.
            pending.success(mapOf("opened" to true, "granted" to handler.canRequestInstalls(), "unavailable" to false))
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // API 26-30: enter PiP manually when the user leaves; on API 31+ auto-enter handles it.
        if (!pipEnabled) return
        // On API 31+ auto-enter, set in buildPipParams, already covers this case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching { enterPictureInPictureMode(buildPipParams()) }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Tells Dart about entering and leaving PiP, so it can adjust its layout; nothing is sent
        // once the channel is cleared.
        pipChannel?.invokeMethod("onPipModeChanged", isInPictureInPictureMode)
    }
}
