/*
 * Answers two Dolby Vision questions from platform state. One is whether the default display is
 * HDR with Dolby Vision among its types; the other is whether any Dolby Vision decoder lists a
 * given profile. Both methods keep no state and query the system on each call. The stored config
 * serves as the logging target when the decoder query fails.
 */
package io.telrivo.player;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.view.Display;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

/**
 * Checks Dolby Vision support of the default display and of the device's decoders.
 */
public final class HdrCapabilityChecker {
    public final LogSink config;
    public final t5.l callback;
    public final Context appContext;

    public HdrCapabilityChecker(Context context, ViewSourceProvider configIn, t5.l callbackIn) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.config = configIn;
        this.callback = callbackIn;
        // The application context is kept rather than the caller's, so holding this object does
        // not hold an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns true if the default display is HDR and lists Dolby Vision among
     * its supported HDR types.
     */
    public final boolean isHdrSupported() {
        // The display checks are gated to API 26 and up; older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object obj = appContext.getSystemService(Context.DISPLAY_SERVICE);
            DisplayManager dmManager =
                obj instanceof DisplayManager
                    ? (DisplayManager) obj : null;
            if (dmManager != null) {
                Display display =
                    dmManager.getDisplay(Display.DEFAULT_DISPLAY);
                // A display that is not HDR returns false without reading its capabilities.
                if (display != null && display.isHdr()) {
                    Display.HdrCapabilities caps = display.getHdrCapabilities();
                    return caps != null &&
                        ArraysKt.contains(caps.getSupportedHdrTypes(), Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION);
                }
            }
        }
        return false;
    }

    /**
     * Checks whether any Dolby Vision decoder on the device advertises the given
     * {@code profile}. Returns false when the decoder query fails; the failure is logged.
     */
    public final boolean hasDolbyVisionProfile(int profile) {
        try {
            List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> infos =
                MediaCodecUtil.getDecoderInfos(
                    MimeTypes.VIDEO_DOLBY_VISION, false, false);
            if (!infos.isEmpty()) {
                for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo dInfo : infos) {
                    MediaCodecInfo.CodecCapabilities caps = dInfo.capabilities;
                    MediaCodecInfo.CodecProfileLevel[] levels =
                        caps != null ? caps.profileLevels : null;
                    // A decoder with no capabilities or no profile list counts as having no
                    // profiles instead of failing.
                    if (levels == null) {
                        levels = new MediaCodecInfo.CodecProfileLevel[0];
                    }
                    int levelCount = levels.length;
                    for (int levelIdx = 0; levelIdx < levelCount; ++levelIdx) {
                        // Returns on the first matching profile across all decoders; the level is
                        // not checked.
                        if (levels[levelIdx].profile == profile) return true;
                    }
                }
            }
            return false;
        } catch (MediaCodecUtil.DecoderQueryException e) {
            Logger.log(config, "ExoVideoView", 'w', "[DV] decoder query failed", e);
            return false;
        }
    }
}
