/*
 * Wraps the Media3 MediaCodec audio renderer so that a per-format check on ExoVideoPlatformView
 * can veto a format before the base capability check runs. It also refuses position resets that
 * skip a key frame reset and leaves enableMayRenderStartOfStream empty. Decoding through
 * DefaultMediaCodecAdapterFactory and output to the given AudioSink come unchanged from the base
 * renderer.
 */
package io.telrivo.player

import android.content.Context
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * A MediaCodecAudioRenderer that reports a format as unsupported when
 * [ExoVideoPlatformView.isPassthroughDisabled] says passthrough is disabled for it.
 */
internal class PassthroughAudioRenderer(
    context: Context,
    codecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler?,
    eventListener: AudioRendererEventListener?,
    audioSink: AudioSink,
    private val view: ExoVideoPlatformView,
) : MediaCodecAudioRenderer(
    context,
    DefaultMediaCodecAdapterFactory(context),
    codecSelector,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    audioSink,
) {
    /**
     * The view is asked again on each capability query, so the answer follows whatever it returns
     * at that moment.
     */
    override fun supportsFormat(mediaCodecSelector: MediaCodecSelector, format: Format): Int {
        // Formats with passthrough disabled are reported as unsupported.
        if (view.isPassthroughDisabled(format)) {
            return RendererCapabilities.create(1, 0, 0, 0)
        }
        // All other formats get the base renderer's codec and sink answer unchanged.
        return super.supportsFormat(mediaCodecSelector, format)
    }

    // A position reset always needs a key frame reset as well.
    override fun supportsResetPositionWithoutKeyFrameReset(positionUs: Long): Boolean = false

    override fun enableMayRenderStartOfStream() {
        // Intentionally does nothing.
    }
}
