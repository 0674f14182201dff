package io.telrivo.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.mediacodec.c0_2;
import androidx.media3.exoplayer.mediacodec.m_2;
import androidx.media3.exoplayer.mediacodec.z_2;

import audio.AudioEventListener;
import audio.AudioOutput;
import audio.CodecAudioRenderer;

import model.TrackFormat;

import renderer.RendererFlags;

/**
 * Audio renderer that answers with fixed flags for formats the platform view marks as
 * passthrough-disabled and defers to the codec check otherwise.
 */
public final class ExoVideoPlatformView$makeRenderersFactory$1$buildAudioRenderers$1 extends CodecAudioRenderer {
    final ExoVideoPlatformView platformView;

    public ExoVideoPlatformView$makeRenderersFactory$1$buildAudioRenderers$1(Context context, z_2 codecSelector, boolean enableFallback, Handler handler, AudioEventListener eventListener, AudioOutput audioOutput, ExoVideoPlatformView exoVideoPlatformView) {
        super(context, new m_2(context), codecSelector, enableFallback, handler, eventListener, audioOutput);
        this.platformView = exoVideoPlatformView;
    }

    /**
     * Left empty, so this renderer does nothing when asked to render the start of stream.
     */
    @Override
    public void enableMayRenderStartOfStream() {
    }

    @Override
    public int supportsFormat(z_2 mediaCodecSelector, TrackFormat format) throws c0_2 {
        // Returns RendererFlags.create(1, 0, 0, 0) without querying the codec selector.
        if (this.platformView.isPassthroughDisabled(format)) {
            return RendererFlags.create(1, 0, 0, 0);
        }
        return super.supportsFormat(mediaCodecSelector, format);
    }

    @Override
    public boolean supportsResetPositionWithoutKeyFrameReset(long positionUs) {
        return false;
    }
}
