/*
 * A MediaCodec audio renderer that lets the ExoVideoPlatformView reject formats before the normal
 * codec capability checks run, and opts out of two base renderer behaviors.
 */
package io.telrivo.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

public final class PassthroughAwareAudioRenderer extends MediaCodecAudioRenderer {
    /**
     * Consulted on every supportsFormat call to decide, per format, whether passthrough is
     * disabled.
     */
    final ExoVideoPlatformView platformView;

    public PassthroughAwareAudioRenderer(Context context, MediaCodecSelector codecSelector, boolean enableFallback, Handler handler, AudioRendererEventListener eventListener, AudioSink audioOutput, ExoVideoPlatformView exoVideoPlatformView) {
        super(context, new DefaultMediaCodecAdapterFactory(context), codecSelector, enableFallback, handler, eventListener, audioOutput);
        this.platformView = exoVideoPlatformView;
    }

    /**
     * Left empty so the base renderer's handling of this call is skipped.
     */
    @Override
    public void enableMayRenderStartOfStream() {
    }

    @Override
    public int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
        // Returns FORMAT_UNSUPPORTED_SUBTYPE without querying the codec selector.
        if (this.platformView.isPassthroughDisabled(format)) {
            // Packs the unsupported-subtype result with every other capability field set to zero.
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, 0, 0, 0);
        }
        return super.supportsFormat(mediaCodecSelector, format);
    }

    /**
     * Reports, for any positionUs, that this renderer cannot reset its position without a
     * key-frame reset.
     */
    @Override
    public boolean supportsResetPositionWithoutKeyFrameReset(long positionUs) {
        return false;
    }
}
