/*
 * Stand-in internals (not a Media3 class): the text of a subtitle file for the stand-in parsers of
 * this folder.
 */
package androidx.media3.extractor.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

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
}
