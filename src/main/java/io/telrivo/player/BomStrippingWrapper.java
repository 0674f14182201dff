/*
 * Wraps a subtitle parser and can do two extra things around its parse call. When stripBom is set,
 * input that starts with a UTF-8 or UTF-16 byte-order mark, or that is not valid UTF-8, is
 * replaced by the CharsetDetector conversion before the delegate sees it. When trackTimestamps is
 * set, the delegate's output goes through a consumer that shares a flag and two time holders.
 * Afterwards a trailing empty cue may be added to the output. The getCueReplacementBehavior and reset calls go straight to
 * the delegate.
 */
package io.telrivo.player;

import app.subtitle.ass.CharsetDetector;
import androidx.media3.common.C;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import com.google.common.collect.ImmutableList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class BomStrippingWrapper implements SubtitleParser {
    public final SubtitleParser delegate;
    public final boolean stripBom;
    public final boolean trackTimestamps;

    public BomStrippingWrapper(SubtitleParser delegate, boolean stripBom, boolean trackTimestamps) {
        this.delegate = delegate;
        this.stripBom = stripBom;
        this.trackTimestamps = trackTimestamps;
    }

    @Override
    public final int getCueReplacementBehavior() {
        return this.delegate.getCueReplacementBehavior();
    }

    @Override
    public final void reset() {
        this.delegate.reset();
    }

    @Override
    public final void parse(byte[] data, int offset, int length, OutputOptions outputOptions, Consumer<CuesWithTiming> output) {
        Intrinsics.checkNotNullParameter(data, "data");
        convert: {
            // An empty slice is never converted. After any conversion the new array is read from
            // offset 0 over its full length, so the caller's original offset no longer applies.
            if (this.stripBom && length > 0) {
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
            this.delegate.parse(data, offset, length, outputOptions, output);
            return;
        }
        // These holders are handed to the wrapping consumer. Both times start at Long.MIN_VALUE,
        // so if neither is raised the end-after-start test below fails and nothing extra is
        // emitted.
        Ref.BooleanRef sawCues = new Ref.BooleanRef();
        Ref.LongRef lastStartUs = new Ref.LongRef();
        lastStartUs.element = Long.MIN_VALUE;
        Ref.LongRef lastEndUs = new Ref.LongRef();
        lastEndUs.element = Long.MIN_VALUE;
        // The wrapping consumer passes each output on and raises the latest start and end seen.
        this.delegate.parse(data, offset, length, outputOptions, cues -> {
            sawCues.element = true;
            lastStartUs.element = Math.max(lastStartUs.element, cues.startTimeUs);
            lastEndUs.element = Math.max(lastEndUs.element, cues.endTimeUs);
            output.accept(cues);
        });
        // Emit an empty cue at the last end time so the final cue gets cleared.
        if (sawCues.element) {
            long endUs = lastEndUs.element;
            if (endUs > lastStartUs.element) {
                long startTimeUs = outputOptions.startTimeUs;
                // The cue is emitted when the start time is unset, when the options' outputAllCues flag is
                // true, or when the end is not before the start. For example, with last times
                // 5000000 and 7000000 and a start of 6000000, an empty cue at 7000000 with zero
                // duration is sent.
                if (startTimeUs == C.TIME_UNSET || outputOptions.outputAllCues || endUs >= startTimeUs) {
                    output.accept(new CuesWithTiming(ImmutableList.of(), endUs, 0L));
                }
            }
        }
    }
}
