/* Stand-in for Media3 SubripParser (called members only): parses SubRip (.srt) text for real, in its
 * plainest form. Blocks are separated by blank lines: an optional index line, a timing line
 * "HH:MM:SS,mmm --> HH:MM:SS,mmm", then the text lines (tags such as <i> and {\an8} are dropped). The
 * bytes are read as UTF-8 unless they start with a UTF-16 byte-order mark. Each cue goes to the
 * consumer as one CuesWithTiming. */
package androidx.media3.extractor.text.subrip;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleText;
import java.util.regex.Pattern;

public final class SubripParser implements SubtitleParser {
    private static final Pattern TIMING = Pattern.compile(
            "\\s*((?:\\d+:)?\\d+:\\d+(?:[,.]\\d+)?)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+(?:[,.]\\d+)?).*");

    @Override
    public void parse(byte[] data, int offset, int length, OutputOptions outputOptions,
            Consumer<CuesWithTiming> output) {
        String[] lines = SubtitleText.decode(data, offset, length).split("\r\n|\r|\n", -1);
        SubtitleText.emitCueBlocks(lines, 0, TIMING, line -> false,
                line -> line.replaceAll("<[^>]*>", "").replaceAll("\\{\\\\[^}]*\\}", ""), outputOptions, output);
    }

    @Override
    public int getCueReplacementBehavior() {
        return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
    }
}
