/* Stand-in for Media3 WebvttParser (called members only): parses WebVTT (.vtt) text for real, in its
 * plainest form. After the "WEBVTT" header, each cue block is an optional id line, a timing line
 * "[HH:]MM:SS.mmm --> [HH:]MM:SS.mmm [settings]" and the text lines (tags dropped, the four common
 * entities unescaped); NOTE, STYLE and REGION blocks are skipped. The bytes are read as UTF-8 unless
 * they start with a UTF-16 byte-order mark. Each cue goes to the consumer as one CuesWithTiming. */
package androidx.media3.extractor.text.webvtt;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleText;
import java.util.regex.Pattern;

public final class WebvttParser implements SubtitleParser {
    private static final Pattern TIMING = Pattern.compile(
            "\\s*((?:\\d+:)?\\d+:\\d+\\.\\d+)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+\\.\\d+)(?:\\s.*)?");

    @Override
    public void parse(byte[] data, int offset, int length, OutputOptions outputOptions,
            Consumer<CuesWithTiming> output) {
        String[] lines = SubtitleText.decode(data, offset, length).split("\r\n|\r|\n", -1);
        if (lines.length == 0 || !lines[0].startsWith("WEBVTT")) {
            throw new IllegalArgumentException("Expected WEBVTT. Got " + (lines.length == 0 ? "" : lines[0]));
        }
        SubtitleText.emitCueBlocks(lines, 1, TIMING,
                line -> line.startsWith("NOTE") || line.startsWith("STYLE") || line.startsWith("REGION"),
                line -> line.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&nbsp;", "\u00A0").replace("&amp;", "&"),
                outputOptions, output);
    }

    @Override
    public int getCueReplacementBehavior() {
        return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
    }
}
