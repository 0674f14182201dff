/* Stand-in for Media3 MediaCodecAudioRenderer (called members only). The stand-in decodes nothing: it
 * answers format support from the decoders the selector lists, keeps the playback position it is
 * rendered at, and ends once the current stream is final and has been rendered. */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import java.util.List;

public class MediaCodecAudioRenderer extends BaseRenderer {
    private final Context context;
    private final MediaCodecAdapter.Factory codecAdapterFactory;
    private final MediaCodecSelector mediaCodecSelector;
    private final boolean enableDecoderFallback;
    private final Handler eventHandler;
    private final AudioRendererEventListener eventListener;
    private final AudioSink audioSink;
    private boolean mayRenderStartOfStream;
    private long positionUs;
    private boolean ended;

    public MediaCodecAudioRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler,
            AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO);
        this.context = context;
        this.codecAdapterFactory = codecAdapterFactory;
        this.mediaCodecSelector = mediaCodecSelector;
        this.enableDecoderFallback = enableDecoderFallback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.audioSink = audioSink;
    }

    @Override
    public String getName() {
        return "MediaCodecAudioRenderer";
    }

    /** Lets the renderer output the first sample before playback starts. */
    public void enableMayRenderStartOfStream() {
        mayRenderStartOfStream = true;
    }

    @Override
    public final int supportsFormat(Format format) {
        try {
            return supportsFormat(mediaCodecSelector, format);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, 0, 0, 0);
        }
    }

    /** Non-audio formats are unsupported by type; audio formats are handled when the selector lists a decoder. */
    protected int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format)
            throws MediaCodecUtil.DecoderQueryException {
        if (!MimeTypes.isAudio(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0);
        }
        List<MediaCodecInfo> decoderInfos = mediaCodecSelector.getDecoderInfos(format.sampleMimeType, false, false);
        if (decoderInfos.isEmpty()) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, 0, 0, 0);
        }
        return RendererCapabilities.create(C.FORMAT_HANDLED, 0, 0, 0);
    }

    /** Whether a position reset may keep decoding without going back to a key frame. */
    protected boolean supportsResetPositionWithoutKeyFrameReset(long positionUs) {
        return true;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        this.positionUs = positionUs;
        if (isCurrentStreamFinal()) {
            ended = true;
        }
    }

    @Override
    public boolean isReady() {
        return !ended;
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining, boolean sampleStreamIsResetToKeyFrame) {
        this.positionUs = positionUs;
        ended = false;
    }

    @Override
    protected void onDisabled() {
        ended = false;
    }
}
