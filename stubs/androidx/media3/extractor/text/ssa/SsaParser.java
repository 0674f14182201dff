/* Stand-in for Media3 SsaParser (called members only): parses SSA/ASS text into plain-text cues, in
 * its plainest form (no styles or positions). In the [Events] section the "Format:" line names the
 * fields; each "Dialogue:" line gives Start and End (H:MM:SS.cc) and the Text, the last field, which may
 * hold commas. Override blocks such as {\b1} are dropped and \N or \n break the line. The bytes are read
 * as UTF-8 unless they start with a UTF-16 byte-order mark. Each dialogue goes to the consumer as one
 * CuesWithTiming. */
package androidx.media3.extractor.text.ssa;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleText;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SsaParser implements SubtitleParser {
    private static final Pattern TIME = Pattern.compile("\\s*(\\d+):(\\d+):(\\d+)[:.](\\d+)\\s*");
    private static final List<String> DEFAULT_FORMAT = Arrays.asList("layer", "start", "end", "style", "name",
            "marginl", "marginr", "marginv", "effect", "text");

    @Override
    public void parse(byte[] data, int offset, int length, OutputOptions outputOptions,
            Consumer<CuesWithTiming> output) {
        List<String> format = DEFAULT_FORMAT;
        boolean inEvents = false;
        for (String line : SubtitleText.decode(data, offset, length).split("\r\n|\r|\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                inEvents = trimmed.equalsIgnoreCase("[Events]");
            } else if (inEvents && trimmed.startsWith("Format:")) {
                format = Arrays.asList(trimmed.substring("Format:".length()).toLowerCase(Locale.ROOT)
                        .replace(" ", "").split(","));
            } else if (inEvents && trimmed.startsWith("Dialogue:")) {
                String[] fields = trimmed.substring("Dialogue:".length()).split(",", format.size());
                int start = format.indexOf("start");
                int end = format.indexOf("end");
                int text = format.indexOf("text");
                if (fields.length != format.size() || start < 0 || end < 0 || text < 0) {
                    continue;
                }
                long startUs = parseTimeUs(fields[start]);
                long endUs = parseTimeUs(fields[end]);
                if (startUs == C.TIME_UNSET || endUs == C.TIME_UNSET) {
                    continue;
                }
                String plain = fields[text].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n")
                        .replace("\\h", "\u00A0");
                SubtitleText.emit(outputOptions, output, plain, startUs, endUs);
            }
        }
    }

    @Override
    public int getCueReplacementBehavior() {
        return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
    }

    /** "H:MM:SS.cc" in microseconds; C.TIME_UNSET when it is not a time. */
    private static long parseTimeUs(String time) {
        Matcher m = TIME.matcher(time);
        if (!m.matches()) {
            return C.TIME_UNSET;
        }
        long seconds = Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Long.parseLong(m.group(3));
        return seconds * 1_000_000 + Long.parseLong(m.group(4)) * 10_000;
    }
}
