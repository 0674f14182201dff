/*
 * Stand-in internals (not a Media3 class): the text of a subtitle file for the stand-in parsers of
 * this folder.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubtitleText {
    private SubtitleText() {
    }

    /** UTF-8, or UTF-16 when a byte-order mark says so; a UTF-8 mark is dropped. */
    public static String decode(byte[] data, int offset, int length) {
        Charset charset = StandardCharsets.UTF_8;
        if (length >= 2 && (data[offset] & 0xFF) == 0xFE && (data[offset + 1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            offset += 2;
            length -= 2;
        } else if (length >= 2 && (data[offset] & 0xFF) == 0xFF && (data[offset + 1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            offset += 2;
            length -= 2;
        } else if (length >= 3 && (data[offset] & 0xFF) == 0xEF && (data[offset + 1] & 0xFF) == 0xBB
                && (data[offset + 2] & 0xFF) == 0xBF) {
            offset += 3;
            length -= 3;
        }
        return new String(data, offset, length, charset);
    }

    /**
     * Emits the cue blocks of lines from index from on: a line that timing matches (groups 1 and 2 the
     * start and end clock times), then its text lines up to a blank line, each cleaned and joined by
     * line breaks. A block whose first line skipBlock accepts is passed over whole.
     */
    public static void emitCueBlocks(String[] lines, int from, Pattern timing, Predicate<String> skipBlock,
            UnaryOperator<String> clean, SubtitleParser.OutputOptions outputOptions, Consumer<CuesWithTiming> output) {
        int i = from;
        while (i < lines.length) {
            if (skipBlock.test(lines[i])) {
                while (i < lines.length && !lines[i].trim().isEmpty()) {
                    i++;
                }
                continue;
            }
            Matcher match = timing.matcher(lines[i]);
            if (!match.matches()) {
                i++;
                continue;
            }
            long startUs = clockTimeUs(match.group(1));
            long endUs = clockTimeUs(match.group(2));
            StringBuilder text = new StringBuilder();
            for (i++; i < lines.length && !lines[i].trim().isEmpty(); i++) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(clean.apply(lines[i]));
            }
            emit(outputOptions, output, text.toString(), startUs, endUs);
        }
    }

    /** Hands one cue to output unless the options ask only for cues that end after their start time. */
    public static void emit(SubtitleParser.OutputOptions outputOptions, Consumer<CuesWithTiming> output, String text,
            long startUs, long endUs) {
        if (outputOptions.startTimeUs == C.TIME_UNSET || outputOptions.outputAllCues
                || endUs > outputOptions.startTimeUs) {
            output.accept(new CuesWithTiming(Collections.singletonList(new Cue(text)), startUs, endUs - startUs));
        }
    }

    /** "H:MM:SS,mmm", "MM:SS.mmm" and the like (comma or dot before the milliseconds) in microseconds. */
    public static long clockTimeUs(String time) {
        String[] fraction = time.split("[,.]");
        long seconds = 0;
        for (String part : fraction[0].split(":")) {
            seconds = seconds * 60 + Long.parseLong(part);
        }
        long millis = fraction.length > 1 ? Long.parseLong((fraction[1] + "000").substring(0, 3)) : 0;
        return (seconds * 1000 + millis) * 1000;
    }
}
