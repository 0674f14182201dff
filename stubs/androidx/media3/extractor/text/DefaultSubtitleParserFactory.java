/* Stand-in for Media3 DefaultSubtitleParserFactory (called members only): makes the parser for a
 * subtitle format by its MIME type; SubRip, WebVTT and SSA/ASS are the formats the stand-in parses. */
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.extractor.text.ssa.SsaParser;
import androidx.media3.extractor.text.subrip.SubripParser;
import androidx.media3.extractor.text.webvtt.WebvttParser;

public final class DefaultSubtitleParserFactory {
    private static final String APPLICATION_SUBRIP = "application/x-subrip";
    private static final String TEXT_VTT = "text/vtt";
    private static final String TEXT_SSA = "text/x-ssa";

    public boolean supportsFormat(Format format) {
        String mimeType = format.sampleMimeType;
        return APPLICATION_SUBRIP.equals(mimeType) || TEXT_VTT.equals(mimeType) || TEXT_SSA.equals(mimeType);
    }

    public SubtitleParser create(Format format) {
        String mimeType = format.sampleMimeType;
        if (APPLICATION_SUBRIP.equals(mimeType)) {
            return new SubripParser();
        }
        if (TEXT_VTT.equals(mimeType)) {
            return new WebvttParser();
        }
        if (TEXT_SSA.equals(mimeType)) {
            return new SsaParser();
        }
        throw new IllegalArgumentException("Unsupported MIME type: " + mimeType);
    }
}
