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
