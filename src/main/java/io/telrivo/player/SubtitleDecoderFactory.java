/*
 * Chooses subtitle decoders by MIME type and delegates every other format to
 * DefaultDecoderFactory. SubRip and VTT decoders are always wrapped in BomStrippingWrapper, TTML
 * decoders only for sidecar tracks, SSA gets an SsaDecoder, and PGS goes to DvbSubtitleDecoder.
 * supportsFormat turns PGS away unless sidecarEnabled is set, while getSupportLevel and
 * createDecoder handle PGS either way.
 */
package io.telrivo.player;

import java.util.List;
import java.util.Objects;

import decoder.DefaultDecoderFactory;
import app.subtitle.ass.SubtitleFontCache;
import kotlin.text.StringsKt;
import media.AudioFormat;
import dvb.subtitle.DvbSubtitleDecoder;
import ssa.SsaDecoder;
import text.SubtitleDecoder;
import text.SubtitleDecoderProvider;

public final class SubtitleDecoderFactory implements SubtitleDecoderProvider {
    public final boolean sidecarEnabled;
    public final SubtitleFontCache fontProvider;
    public final ThreadLocal threadState;
    public final DefaultDecoderFactory defaultFactory = new DefaultDecoderFactory(7);

    /**
     * Creates the factory.
     *
     * @param sidecarEnabled whether "sidecar:" tracks get wrapped decoders and PGS is accepted
     * @param fontProvider font source handed to SSA decoders without init data
     * @param threadState per-thread state
     */
    public SubtitleDecoderFactory(boolean sidecarEnabled, SubtitleFontCache fontProvider, ThreadLocal threadState) {
        this.sidecarEnabled = sidecarEnabled;
        this.fontProvider = fontProvider;
        this.threadState = threadState;
    }

    @Override
    public int getSupportLevel(AudioFormat format) {
        String mimeType = format.mimeType;
        if (mimeType != null) {
            switch (mimeType) {
                case "application/pgs":
                    // PGS and SSA get fixed levels without asking the default factory.
                    return 2;
                case "text/x-ssa":
                    return 1;
            }
        }

        return defaultFactory.getSupportLevel(format);
    }

    @Override
    public SubtitleDecoder createDecoder(AudioFormat format) {
        List initData = format.initData;
        // A track is sidecar only when sidecar support is enabled and the format id starts with
        // "sidecar:", matched case-sensitively. A null id is never sidecar.
        boolean isSidecar = this.sidecarEnabled && format.id != null && StringsKt.startsWith(format.id, "sidecar:", false);
        String mimeType = format.mimeType;
        if (mimeType != null) {
            switch (mimeType) {
                case "application/x-subrip":
                case "text/vtt":
                    // SubRip and VTT pass true as the second wrapper argument, while TTML passes
                    // false.
                    return new BomStrippingWrapper(defaultFactory.createDecoder(format), true, isSidecar);
                case "application/ttml+xml": {
                    SubtitleDecoder inner = defaultFactory.createDecoder(format);
                    return isSidecar ? new BomStrippingWrapper(inner, false, true) : inner;
                }
                case "text/x-ssa": {
                    // Without init data the decoder gets a selector bound to this format.
                    if (initData.isEmpty()) {
                        return new SsaDecoder(initData, SsaDecoder.DEFAULT_OPTIONS, new DecoderListSelector(this.fontProvider, format));
                    }
                    return new SsaDecoder(initData, SsaDecoder.DEFAULT_OPTIONS, null);
                }
                case "application/pgs":
                    return new DvbSubtitleDecoder();
            }
        }

        return defaultFactory.createDecoder(format);
    }

    @Override
    public boolean supportsFormat(AudioFormat format) {
        // Reads as (!sidecarEnabled && PGS) ? false : delegate. With sidecar off, PGS gives false;
        // with sidecar on, PGS goes to the default factory.
        return !this.sidecarEnabled
                && Objects.equals(format.mimeType, "application/pgs")
                ? false
                : defaultFactory.supportsFormat(format);
    }
}
