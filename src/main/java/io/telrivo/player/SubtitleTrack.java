/*
 * Captures the bytes of text-cue samples while passing every call on to the superclass or a_3,
 * then decodes each finished sample and writes its cues into the shared CueBuffer under cacheKey
 * and the track id. f decides from the format whether the track carries text cues, and only then
 * sets trackId, which turns on buffering in appendSampleData and decoding in a. The byte paths b
 * and e fill sampleBuffer, while the input paths d and g mark the current sample as not buffered.
 * QuickTime tx3g tracks take a held-cue path in emitCues that closes a cue when the next one
 * starts.
 */
package io.telrivo.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Copies sample bytes into a private buffer as the extractor writes them, then decodes the text cues
// of each finished sample and stores them in the shared cue buffer.
public final class SubtitleTrack extends o1.v_2 {
    /**
     * Every write this class makes into it happens under its lock, either directly in f or through
     * CueBuffer.addCue.
     */
    public final CueBuffer cache;
    public final String cacheKey;
    /**
     * Holds the bytes appended since the last carried-over tail; it starts at 256 bytes and is
     * only ever replaced by a larger copy, never shrunk.
     */
    public byte[] sampleBuffer = new byte[256];
    /**
     * Count of valid bytes at the front of sampleBuffer; appendSampleData writes from here and a
     * resets it to the length of the kept tail.
     */
    public int bufferPosition;
    /**
     * Non-null only for text-cue formats; while it is null, appendSampleData stores nothing and a
     * decodes nothing.
     */
    public String trackId;
    public boolean isQuickTimeTx3g;
    /**
     * Start of the held tx3g cue, or the sentinel -9223372036854775807 while none is held; it is
     * set only after at least one text was added to pendingCueTexts.
     */
    public long pendingCueStartUs = -9223372036854775807L;
    public final ArrayList pendingCueTexts = new ArrayList();

    // Set when sample data was read straight from the input and never reached the buffer.
    public boolean inputPending;

    public SubtitleTrack(CueBuffer cache, o1.j0_2 output, String cacheKey) {
        super(output);
        this.cache = cache;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void f(m0.w_2 format) {
        super.f(format);
        // a new format drops any cue still waiting for its end time
        pendingCueStartUs = -9223372036854775807L;
        pendingCueTexts.clear();
        // Text cues come either as a merged text track (N == 1 and k not one of the three listed
        // types) or as tx3g with N == 2, and in both cases p must equal the media3 cue type; for
        // example N == 1 with k "application/pgs" leaves trackId null.
        boolean mergedText = format.N == 1 && !Intrinsics.areEqual(format.k, "application/pgs")
            && !Intrinsics.areEqual(format.k, "application/dvbsubs")
            && !Intrinsics.areEqual(format.k, "application/vobsub");
        boolean tx3g = format.N == 2 && Intrinsics.areEqual(format.k, "application/x-quicktime-tx3g");
        boolean textCues = Intrinsics.areEqual(format.p, "application/x-media3-cues") && (mergedText || tx3g);
        this.isQuickTimeTx3g = textCues && tx3g;
        String trackIdValue;
        if (!textCues) {
            trackIdValue = null;
        } else {
            trackIdValue = format.a;
        }

        this.trackId = trackIdValue;
        if (trackIdValue == null) {
            return;
        } else {
            // Registering the empty set here lets onTapTrack bind to this track before any cue has
            // been decoded, since onTapTrack returns false when no set exists.
            CueBuffer cache = this.cache;
            String cacheKey = this.cacheKey;
            synchronized (cache.lock) {
                Map map = (Map) cache.cueStore.get(cacheKey);
                if (map == null) {
                    map = new HashMap();
                    cache.cueStore.put(cacheKey, map);
                }

                // makes sure an empty cue set exists for this track
                if (map.get(trackIdValue) == null) {
                    map.put(trackIdValue, new TreeSet());
                }
            }
        }
    }

    @Override
    public final void b(int length, p0.a0_2 data) {
        // The bytes are copied into sampleBuffer before the same data is forwarded to a_3.b.
        this.appendSampleData(length, data);
        a_3.b(length, data);
    }

    @Override
    public final int d(m0.m_2 input, int length, boolean allowEndOfInput) {
        // Set before the read, so the sample this read belongs to is not decoded in a and the
        // buffer is emptied instead of carried over.
        this.inputPending = true;
        return a_3.d(input, length, allowEndOfInput);
    }

    @Override
    public final void e(p0.a0_2 data, int length, int flags) {
        this.appendSampleData(length, data);
        super.e(data, length, flags);
    }

    @Override
    public final int g(m0.m_2 input, int length, boolean allowEndOfInput) {
        // Same handling as d, but the read is forwarded to the superclass.
        this.inputPending = true;
        return super.g(input, length, allowEndOfInput);
    }

    @Override
    public final void a(long timeUs, int flags, int size, int offset, o1.i0_2 metadata) {
        // The superclass is called first; this class then decodes the sample from the bytes it
        // copied itself.
        super.a(timeUs, flags, size, offset, metadata);
        String trackId = this.trackId;
        if (trackId == null) {
            return;
        }
        try {
            // Index of the sample's first byte: the sample is the size bytes that end offset bytes
            // before bufferPosition, so with bufferPosition 120, size 100 and offset 20 it starts
            // at 0.
            int end = bufferPosition - offset - size;
            // A negative index means the buffer does not hold the whole sample, so nothing is
            // decoded.
            if (!inputPending && end >= 0) {
                l2.a_2 parsedCues = j1.n_2.p(timeUs, sampleBuffer, end, size);
                emitCues(trackId, parsedCues);
            }
        } catch (Exception e) {
            // A decoding failure only loses this sample; the finally block still realigns the
            // buffer.
            Log.w("ExoVideoView", "[AI-SUB] exo cue sample skipped", e);
        } finally {
            // carries over the bytes written after this sample
            int keepBytes;
            // After a direct read nothing is kept; otherwise the tail length comes from a.a_2.k
            // applied to offset, 0 and bufferPosition.
            if (inputPending) {
                keepBytes = 0;
            } else {
                keepBytes = a.a_2.k(offset, 0, bufferPosition);
            }

            if (keepBytes > 0) {
                byte[] buffer = sampleBuffer;
                // Moves the tail to the front; System.arraycopy copes with the overlapping source
                // and target ranges.
                System.arraycopy(buffer, bufferPosition - keepBytes, buffer, 0, keepBytes);
            }

            bufferPosition = keepBytes;
            // Cleared so the next sample is decoded again unless another direct read happens.
            inputPending = false;
        }
    }

    /**
     * Turns one decoded sample into TextCue entries: parsedCue.a lists the cues, b is the start
     * and c the duration. Texts are trimmed and empty ones skipped. Outside tx3g, only samples
     * with a known positive duration produce cues, each spanning start to start + duration, so
     * start 1000000 with duration 2500000 ends at 3500000; every other sample is dropped.
     */
    public final void emitCues(String trackId, l2.a_2 parsedCue) {
        x3.n0_2 cues = parsedCue.a;
        long durationUs = parsedCue.c;
        if (!isQuickTimeTx3g) {
            if (durationUs != -9223372036854775807L && durationUs > 0L) {
                x3.a_2 iterator = cues.listIterator(0);
                while (iterator.hasNext()) {
                    CharSequence charSequence = ((o0.b_2) iterator.next()).a;
                    String value = null;
                    if (charSequence != null) {
                        String text = charSequence.toString();
                        if (text != null) {
                            value = StringsKt.trim(text).toString();
                        }
                    }

                    String text = value;
                    if (text != null && text.length() != 0) {
                        long startUs = parsedCue.b;
                        CueBuffer.addCue(this.cache, this.cacheKey, trackId, new TextCue(startUs, startUs + durationUs, text));
                    }
                }
            }
            return;
        }

        long startUs = parsedCue.b;
        // A sample without a start time leaves any held cue untouched.
        if (startUs != -9223372036854775807L) {
            if (pendingCueStartUs != -9223372036854775807L && !pendingCueTexts.isEmpty()) {
                // A held cue is written only when the new start is later; on an equal or earlier
                // start its texts are discarded. With a held start of 5000000, a new start of
                // 7000000 ends it at 7000000, and a new start of 90000000 ends it at 65000000.
                if (startUs > pendingCueStartUs) {
                    // a held cue ends when the next one starts, at most 60 s later
                    long cueEndUs = Math.min(startUs, pendingCueStartUs + 60000000L);
                    Iterator iterator = pendingCueTexts.iterator();
                    while (iterator.hasNext()) {
                        String text = (String) iterator.next();
                        CueBuffer.addCue(this.cache, this.cacheKey, trackId, new TextCue(pendingCueStartUs, cueEndUs, text));
                    }
                }

                pendingCueStartUs = -9223372036854775807L;
                pendingCueTexts.clear();
            }

            if (durationUs != -9223372036854775807L && durationUs > 0L) {
                // The duration is capped at 60 s here too: start 10000000 with duration 80000000
                // ends at 70000000.
                long endUs = Math.min(startUs + durationUs, startUs + 60000000L);
                x3.a_2 iterator2 = cues.listIterator(0);
                while (iterator2.hasNext()) {
                    CharSequence charSequence2 = ((o0.b_2) iterator2.next()).a;
                    String value2 = null;
                    if (charSequence2 != null) {
                        String text2 = charSequence2.toString();
                        if (text2 != null) {
                            value2 = StringsKt.trim(text2).toString();
                        }
                    }

                    String text2 = value2;
                    if (text2 != null && text2.length() != 0) {
                        CueBuffer.addCue(this.cache, this.cacheKey, trackId, new TextCue(startUs, endUs, text2));
                    }
                }

                return;
            }

            // without a duration the texts wait for the next cue's start time
            x3.a_2 iterator3 = cues.listIterator(0);
            while (iterator3.hasNext()) {
                CharSequence charSequence3 = ((o0.b_2) iterator3.next()).a;
                String value3 = null;
                if (charSequence3 != null) {
                    String text3 = charSequence3.toString();
                    if (text3 != null) {
                        value3 = StringsKt.trim(text3).toString();
                    }
                }

                String text3 = value3;
                if (text3 != null && text3.length() != 0) {
                    pendingCueTexts.add(text3);
                }
            }

            // The start is recorded only if some text was held, so a sample whose texts are all
            // blank holds nothing.
            if (pendingCueTexts.isEmpty()) {
                return;
            }

            pendingCueStartUs = startUs;
        }
    }

    /**
     * Grows the buffer to the larger of double its length and the space needed: with length 256
     * and 200 bytes used, appending 100 needs 300 and gets 512. It copies length bytes of data.a_3
     * starting at data.b, and stores nothing for non-text tracks or for a zero or negative length.
     */
    public final void appendSampleData(int length, p0.a0_2 data) {
        if (trackId != null && length > 0) {
            int required = bufferPosition + length;
            byte[] buffer = sampleBuffer;
            if (required > buffer.length) {
                int newSize = Math.max(buffer.length * 2, required);
                byte[] growing = Arrays.copyOf(buffer, newSize);
                sampleBuffer = growing;
            }

            System.arraycopy(data.a_3, data.b, sampleBuffer, bufferPosition, length);
            bufferPosition += length;
        }
    }

}
