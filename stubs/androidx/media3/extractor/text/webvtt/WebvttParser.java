/* Stand-in for Media3 WebvttParser (called members only): parses WebVTT (.vtt) text for real, in its
 * plainest form. After the "WEBVTT" header, each cue block is an optional id line, a timing line
 * "[HH:]MM:SS.mmm --> [HH:]MM:SS.mmm [settings]" and the text lines (tags dropped, the four common
 * entities unescaped); NOTE, STYLE and REGION blocks are skipped. The bytes are read as UTF-8 unless
 * they start with a UTF-16 byte-order mark. Each cue goes to the consumer as one CuesWithTiming. */
package androidx.media3.extractor.text.webvtt;

import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleText;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebvttParser implements SubtitleParser {
    private static final Pattern TIMING = Pattern.compile(
            "\\s*((?:\\d+:)?\\d+:\\d+\\.\\d+)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+\\.\\d+)(?:\\s.*)?");
    /** Media3's CUE_REPLACEMENT_BEHAVIOR_MERGE: cues of overlapping times are shown together. */
    private static final int CUE_REPLACEMENT_BEHAVIOR_MERGE = 1;

    @Override
    public void parse(byte[] data, int offset, int length, OutputOptions outputOptions,
            Consumer<CuesWithTiming> output) {
        String[] lines = SubtitleText.decode(data, offset, length).split("\r\n|\r|\n", -1);
        if (lines.length == 0 || !lines[0].startsWith("WEBVTT")) {
            throw new IllegalArgumentException("Expected WEBVTT. Got " + (lines.length == 0 ? "" : lines[0]));
        }
        int i = 1;
        while (i < lines.length) {
            String line = lines[i];
            if (line.startsWith("NOTE") || line.startsWith("STYLE") || line.startsWith("REGION")) {
                while (i < lines.length && !lines[i].trim().isEmpty()) {
                    i++;
                }
                continue;
            }
            Matcher timing = TIMING.matcher(line);
            if (!timing.matches()) {
                i++;
                continue;
            }
            long startUs = SubtitleText.clockTimeUs(timing.group(1));
            long endUs = SubtitleText.clockTimeUs(timing.group(2));
            StringBuilder text = new StringBuilder();
            for (i++; i < lines.length && !lines[i].trim().isEmpty(); i++) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(lines[i].replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&nbsp;", "\u00A0").replace("&amp;", "&"));
            }
            SubtitleText.emit(outputOptions, output, text.toString(), startUs, endUs);
        }
    }

    @Override
    public int getCueReplacementBehavior() {
        return CUE_REPLACEMENT_BEHAVIOR_MERGE;
    }
}
