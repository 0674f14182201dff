/* Stand-in for Media3 Util (called members only). */
package androidx.media3.common.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class Util {
    private Util() {}

    public static int constrainValue(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** Inflates input into output when its remaining bytes start with a zlib header (0x78). */
    public static boolean maybeInflate(ParsableByteArray input, ParsableByteArray output, Inflater inflater) {
        if (input.bytesLeft() <= 0 || (input.getData()[input.getPosition()] & 0xFF) != 0x78) return false;
        return inflate(input, output, inflater == null ? new Inflater() : inflater);
    }

    /** Inflates input's remaining bytes into output; false when the data is not a complete zlib stream. */
    public static boolean inflate(ParsableByteArray input, ParsableByteArray output, Inflater inflater) {
        if (input.bytesLeft() <= 0) return false;
        if (output.capacity() < input.bytesLeft()) output.ensureCapacity(2 * input.bytesLeft());
        inflater.reset();
        inflater.setInput(input.getData(), input.getPosition(), input.bytesLeft());
        byte[] out = output.getData();
        int length = 0;
        try {
            while (true) {
                length += inflater.inflate(out, length, out.length - length);
                if (inflater.finished()) {
                    output.reset(out, length);
                    return true;
                }
                if (inflater.needsDictionary() || inflater.needsInput()) return false;
                if (length == out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
            }
        } catch (DataFormatException e) {
            return false;
        } finally {
            inflater.reset();
        }
    }
}
