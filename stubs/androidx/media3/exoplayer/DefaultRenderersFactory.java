/* Stand-in for Media3 DefaultRenderersFactory (called members only): holds the renderer options and
 * builds the audio renderer and sink; subclasses may replace either. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    private final Context context;
    private int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;
    private boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public final DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }

    public final DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }

    /** Builds the audio sink, then the audio renderers writing to it, with the platform's decoder selector. */
    @Override
    public Renderer[] createRenderers(Handler eventHandler, AudioRendererEventListener audioRendererEventListener) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        AudioSink audioSink = buildAudioSink(context, false, false);
        buildAudioRenderers(context, extensionRendererMode, MediaCodecSelector.DEFAULT, enableDecoderFallback,
                audioSink, eventHandler, audioRendererEventListener, renderers);
        return renderers.toArray(new Renderer[0]);
    }

    /** Adds the codec audio renderer to out; no extension decoders are available to the stand-in. */
    protected void buildAudioRenderers(Context context, int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink,
            Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        out.add(new MediaCodecAudioRenderer(context, new DefaultMediaCodecAdapterFactory(context),
                mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink));
    }

    /** Makes the sink the audio renderers write to. */
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context).setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams).build();
    }
}
