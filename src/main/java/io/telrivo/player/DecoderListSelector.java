/*
 * Serves two roles through the same two untyped fields. As a MediaCodecSelector it asks the
 * delegate selector for decoders and, when the ViewQueryTask returns true and MimeTypes.isVideo accepts
 * the MIME type, narrows that list with CodecFilters.filterCodecs. As a method-call handler it
 * passes the delegate to MainActivity.handleMethodCall as the activity and the second field as an
 * a5.t_2.
 */
package io.telrivo.player;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared callback object: as a MediaCodecSelector it wraps another selector and narrows its
 * decoder list for matching MIME types when filtering is enabled; as a method call handler it
 * forwards the call to MainActivity.
 */
public final class DecoderListSelector implements MediaCodecSelector, a5.r_2 {
    public final Object delegate;
    public final Object filterEnabled;

    public DecoderListSelector(Object delegate, Object filterEnabled) {
        this.delegate = delegate;
        this.filterEnabled = filterEnabled;
    }

    @Override
    public List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        MediaCodecSelector selector = (MediaCodecSelector) this.delegate;
        ViewQueryTask filter = (ViewQueryTask) this.filterEnabled;
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        List result = selector.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        Intrinsics.checkNotNullExpressionValue(result, "getDecoderInfos(...)");

        if (!((Boolean) filter.call()) || !MimeTypes.isVideo(mimeType)) {
            return result;
        }
        List filtered = CodecFilters.filterCodecs(result);
        // An empty filtered list falls back to the full one, so filtering cannot leave the caller
        // without the decoders the delegate offered.
        return filtered.isEmpty() ? result : filtered;
    }

    @Override
    public void onMethodCall(a5.p_2 call, a5.s_2 result) {
        MainActivity.handleMethodCall((MainActivity) this.delegate, (a5.t_2) this.filterEnabled, call, (a5.q_2) result);
    }

}
