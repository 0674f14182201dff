/*
 * Wraps a subtitle parser and can do two extra things around its parse call. When stripBom is set,
 * input that starts with a UTF-8 or UTF-16 byte-order mark, or that is not valid UTF-8, is
 * replaced by the CharsetDetector conversion before the delegate sees it. When trackTimestamps is
 * set, the delegate's output goes through a consumer that shares a flag and two time holders.
 * Afterwards a trailing empty cue may be added to the output. The r and reset calls go straight to
 * the delegate.
 */
package io.telrivo.player;

import app.subtitle.ass.CharsetDetector;
import java.util.HashSet;

public final class BomStrippingWrapper implements l2.SubtitleParser {
    public final l2.SubtitleParser delegate;
    public final boolean stripBom;
    public final boolean trackTimestamps;

    public BomStrippingWrapper(l2.SubtitleParser delegate, boolean stripBom, boolean trackTimestamps) {
        this.delegate = delegate;
        this.stripBom = stripBom;
        this.trackTimestamps = trackTimestamps;
    }

    @Override
    public final int r() {
        return this.delegate.r();
    }

    @Override
    public final void reset() {
        this.delegate.reset();
    }

    @Override
    public final void w(byte[] data, int offset, int length, l2.OutputOptions outputOptions, p0.Consumer output) {
        u5.Intrinsics.e(data, "data");
        convert: {
            // An empty slice is never converted. After any conversion the new array is read from
            // offset 0 over its full length, so the caller's original offset no longer applies.
            if (this.stripBom && length > 0) {
                HashSet commonGbkCodes = CharsetDetector.commonGbkCodes;
                // UTF-8 BOM (EF BB BF)
                if (length < 3 || (data[offset] & 0xFF) != 239 || (data[offset + 1] & 0xFF) != 187 || (data[offset + 2] & 0xFF) != 191) {
                    // Also reached when the slice is shorter than three bytes. In that case a
                    // two-byte UTF-16 mark can still match, and otherwise the validity check
                    // decides.
                    if (length >= 2) {
                        int i2 = data[offset] & 0xFF;
                        int i3 = data[offset + 1] & 0xFF;
                        // UTF-16 BOM, either byte order
                        if (i2 == 255 && i3 == 254 || i2 == 254 && i3 == 255) {
                            data = CharsetDetector.detectAndConvertToUtf8(data, offset, length);
                            length = data.length;
                            offset = 0;
                            break convert;
                        }
                    }
                    if (!CharsetDetector.isValidUtf8(data, offset, length)) {
                        data = CharsetDetector.detectAndConvertToUtf8(data, offset, length);
                        length = data.length;
                        offset = 0;
                    }
                } else {
                    data = CharsetDetector.detectAndConvertToUtf8(data, offset, length);
                    length = data.length;
                    offset = 0;
                }
            }
        }
        if (!this.trackTimestamps) {
            this.delegate.w(data, offset, length, outputOptions, output);
            return;
        }
        // These holders are handed to the wrapping consumer. Both times start at Long.MIN_VALUE,
        // so if neither is raised the end-after-start test below fails and nothing extra is
        // emitted.
        u5.BooleanRef sawCues = new u5.BooleanRef();
        u5.LongRef lastStartUs = new u5.LongRef();
        lastStartUs.o = Long.MIN_VALUE;
        u5.LongRef lastEndUs = new u5.LongRef();
        lastEndUs.o = Long.MIN_VALUE;
        this.delegate.w(data, offset, length, outputOptions, new androidx.media3.exoplayer.trackselection.g_2(output, sawCues, lastStartUs, lastEndUs));
        // Emit an empty cue at the last end time so the final cue gets cleared.
        if (sawCues.o) {
            long endUs = lastEndUs.o;
            if (endUs > lastStartUs.o) {
                long startTimeUs = outputOptions.a;
                // The cue is emitted when the start time is unset, when the options' b flag is
                // true, or when the end is not before the start. For example, with last times
                // 5000000 and 7000000 and a start of 6000000, an empty cue at 7000000 with zero
                // duration is sent.
                if (startTimeUs == -9223372036854775807L || outputOptions.b || endUs >= startTimeUs) {
                    x3.d0_2 emptyIterator = x3.ImmutableList.p;
                    x3.RegularImmutableList emptyList = x3.RegularImmutableList.s;
                    output.accept(new l2.CuesWithTiming(endUs, 0L, emptyList));
                }
            }
        }
    }
}
