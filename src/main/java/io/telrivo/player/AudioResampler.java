/*
 * Turns blocks of interleaved PCM bytes into mono float samples at 16000 Hz, each block with a
 * start time. decodePcm reads every frame through DecoderState helpers and mixes it into one value
 * in sampleBuffer. At a source rate of 16000 it copies those values out directly; otherwise it
 * hands them to resample, a windowed-sinc interpolator that keeps unfinished input in history
 * between calls. Filter state (history, historyLength, fractionalPos, primed) and timing state
 * (startOffsetUs, samplesWritten, nextTimeUs) carry over from call to call, so the blocks of one
 * stream must arrive in order. A change of rate or a jump in timestamps of more than 100 ms
 * restarts both kinds of state.
 */
package io.telrivo.player;

import java.util.Arrays;

/** Downmixes PCM to mono and resamples it to 16 kHz with a raised-cosine windowed sinc filter. */
public final class AudioResampler {
    public static final float[] EMPTY_FLOATS = new float[0];
    /**
     * This is the expected stamp of the next block in microseconds: the last block's stamp plus
     * its duration at the source rate. It is used to detect jumps and stands in for a negative
     * incoming stamp.
     */
    public long nextTimeUs;

    /**
     * Returned for a non-positive byte count, rate or channel count, for an encoding with no known
     * sample size, and for fewer bytes than one frame.
     */
    public static final codec.DecodeResult EMPTY_PACKET = new codec.DecodeResult(EMPTY_FLOATS, 0L, 2);
    public boolean primed;
    /**
     * Together with samplesWritten this gives the next output time as startOffsetUs +
     * samplesWritten * 1000000 / 16000; for example, 8000 samples after a start of 2000000 us
     * gives 2500000 us.
     */
    public long startOffsetUs;
    public int sampleRate;
    /**
     * Filter taps on each side of the centre; this is also the length of the zero padding and the
     * minimum input kept behind the read position between calls.
     */
    public int halfWidth;
    public int historyLength;
    /**
     * Input samples at the source rate; only the first historyLength entries are read, and the
     * array grows through ensureCapacity but never shrinks.
     */
    public float[] history = new float[2048];
    public float[] outBuffer = new float[512];
    /**
     * The read position in history, in input samples, of the next output sample; it moves forward
     * by sampleRate / 16000 per output and back by however much history is trimmed.
     */
    public double fractionalPos;
    public boolean started;
    public long samplesWritten;
    public float[] sampleBuffer = new float[1024];

    /**
     * Setting sampleRate to 0 sends the next decodePcm with a positive rate into the rate-change
     * branch, which recomputes halfWidth and restarts the filter and timing.
     */
    public final void reset() {
        sampleRate = 0;
        historyLength = 0;
        fractionalPos = 0.0;
        primed = false;
        started = false;
        startOffsetUs = 0L;
        samplesWritten = 0L;
        nextTimeUs = 0L;
    }

    public final codec.DecodeResult decodePcm(byte[] pcm, int byteCount, int sourceSampleRate, int channelCount,
                                  int encoding, long presentationTimeUs) {
        float[] converted;
        if (byteCount > 0 && sourceSampleRate > 0 && channelCount > 0) {
            int bytesPerSample;
            bytesPerSample = DecoderState.pcmEncodingBytes(encoding);
            if (bytesPerSample > 0) {
                // Limiting the count to the array length keeps a larger byteCount from reading
                // past pcm. Bytes of a trailing partial frame are dropped; for example, 4097 bytes
                // at 2 bytes per sample in stereo give 1024 frames.
                int safeBytes = Math.min(byteCount, pcm.length);
                int frames = safeBytes / (bytesPerSample * channelCount);
                if (frames <= 0) {
                    return EMPTY_PACKET;
                }

                // A new rate invalidates the filter. For example, 48000 Hz gives ratio 3.0, so
                // ceil(18) = 18 is passed to coerceIn with 8 and 32; rates of 16000 or less set
                // halfWidth to 8.
                if (this.sampleRate != sourceSampleRate) {
                    this.sampleRate = sourceSampleRate;
                    double ratio = ((double) sourceSampleRate) / 16000.0f;
                    this.halfWidth = ratio > 1.0 ? kotlin.ranges.RangesKt.coerceIn((int) Math.ceil(ratio * 6.0), 8, 32) : 8;
                    this.historyLength = 0;
                    this.fractionalPos = 0.0;
                    this.primed = false;
                    this.resetTiming(presentationTimeUs);
                } else if (!started) {
                    resetTiming(presentationTimeUs);
                } else if (presentationTimeUs >= 0L && Math.abs(presentationTimeUs - this.nextTimeUs) > 100000L) {
                    // Timestamp discontinuity: drop the filter history and restart timing.
                    this.historyLength = 0;
                    // Example: with nextTimeUs at 1000000, a block stamped 1150000 is 150000 us
                    // off, past the 100000 limit; a negative stamp never reaches this branch.
                    this.fractionalPos = 0.0;
                    this.primed = false;
                    resetTiming(presentationTimeUs);
                }

                // This is computed before the block's output is counted, so it is the time of the
                // block's first output sample. It is divided by 1000 when packaged; for example, a
                // start of 2000000 us with 16000 samples written gives 3000000 us, packaged as
                // 3000.
                long timeUs = this.startOffsetUs + this.samplesWritten * 1000000L / 16000;
                long outputTimeUs = presentationTimeUs < 0L ? this.nextTimeUs : presentationTimeUs;
                // The expected time moves on from the block's own stamp, not from the output
                // count; for example, 1024 frames at 48000 Hz add 21333 us.
                this.nextTimeUs = outputTimeUs + ((long) frames * 1000000L / (long) sourceSampleRate);
                if (this.sampleBuffer.length < frames) {
                    this.sampleBuffer = new float[Math.max(frames, Math.max(this.sampleBuffer.length * 2, 1024))];
                }

                float[] mono = this.sampleBuffer;
                int sampleStride = DecoderState.pcmEncodingBytes(encoding);
                int frameStride = sampleStride * channelCount;
                int byteOffset = 0;

                // Downmix each frame to mono; for 6 to 8 channels channel 3 is left out.
                for (int frame = 0; frame < frames; ++frame) {
                    // Each weighted sum is divided by the sum of its weights: 1.4 for three
                    // channels, 1.0 for four, 1.7 for five and six, 1.85 for seven and 1.8 for
                    // eight. So a frame whose channels all hold 0.5 mixes to 0.5. Index 2 weighs
                    // 0.7 except with four channels, where indices 2 and 3 weigh 0.15. Nine or
                    // more channels are simply averaged.
                    switch (channelCount) {
                        case 1:
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn(DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding)), -1.0F, 1.0F);
                            break;
                        case 2: {
                            float left = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding));
                            float right = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride, encoding));
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn(left * 0.5F + right * 0.5F, -1.0F, 1.0F);
                            break;
                        }
                        case 3: {
                            float c0 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding));
                            float c1 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride, encoding));
                            float c2 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 2, encoding));
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn((c0 * 0.35F + c2 * 0.7F + c1 * 0.35F) / 1.4F, -1.0F, 1.0F);
                            break;
                        }
                        case 4: {
                            float c0 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding));
                            float c1 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride, encoding));
                            float c2 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 2, encoding));
                            float c3 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 3, encoding));
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn((c0 * 0.35F + c1 * 0.35F + c2 * 0.15F + c3 * 0.15F) / 1.0F, -1.0F, 1.0F);
                            break;
                        }
                        case 5: {
                            float c0 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding));
                            float c1 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride, encoding));
                            float c2 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 2, encoding));
                            float c3 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 3, encoding));
                            float c4 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 4, encoding));
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn((c0 * 0.35F + c2 * 0.7F + c1 * 0.35F + c3 * 0.15F + c4 * 0.15F) / 1.6999999F, -1.0F, 1.0F);
                            break;
                        }
                        case 6: {
                            float c0 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding));
                            float c1 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride, encoding));
                            float c2 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 2, encoding));
                            float c4 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 4, encoding));
                            float c5 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 5, encoding));
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn((c0 * 0.35F + c2 * 0.7F + c1 * 0.35F + c4 * 0.15F + c5 * 0.15F) / 1.6999999F, -1.0F, 1.0F);
                            break;
                        }
                        case 7: {
                            float c0 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding));
                            float c1 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride, encoding));
                            float c2 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 2, encoding));
                            float c4 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 4, encoding));
                            float c5 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 5, encoding));
                            float c6 = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 6, encoding));
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn((c0 * 0.35F + c2 * 0.7F + c1 * 0.35F + c4 * 0.15F + c5 * 0.15F + c6 * 0.15F) / 1.8499999F, -1.0F, 1.0F);
                            break;
                        }
                        case 8: {
                            float lf = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset, encoding));
                            float rf = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride, encoding));
                            float c = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 2, encoding));
                            float ls = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 4, encoding));
                            float rs = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 5, encoding));
                            float lb = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 6, encoding));
                            float rb = DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + sampleStride * 7, encoding));
                            mono[frame] = kotlin.ranges.RangesKt.coerceIn((lf * 0.35F + c * 0.7F + rf * 0.35F + ls * 0.1F + rs * 0.1F + lb * 0.1F + rb * 0.1F) / 1.8F, -1.0F, 1.0F);
                            break;
                        }
                        default: {
                            float sum = 0.0F;

                            for (int channel = 0; channel < channelCount; ++channel) {
                                sum += DecoderState.sanitizeFloat(DecoderState.readPcmSample(pcm, byteOffset + channel * sampleStride, encoding));
                            }

                            mono[frame] = kotlin.ranges.RangesKt.coerceIn(sum / (float) channelCount, -1.0F, 1.0F);
                        }
                    }

                    // Channels are interleaved: channel i begins i * sampleStride bytes into its
                    // frame, and the next frame begins frameStride bytes later.
                    byteOffset += frameStride;
                }

                if (sourceSampleRate == 16000) {
                    converted = new float[frames];

                    for (int i = 0; i < frames; ++i) {
                        converted[i] = kotlin.ranges.RangesKt.coerceIn(DecoderState.sanitizeFloat(this.sampleBuffer[i]), -1.0F, 1.0F);
                    }

                    this.samplesWritten += (long) frames;
                    return new codec.DecodeResult(converted, timeUs / 1000L, 2);
                } else {
                    float[] resampled = this.resample(this.sampleBuffer, frames);
                    // samplesWritten advances by the count actually emitted, which varies per
                    // block because resample carries unused input over, so the timestamps follow
                    // the emitted samples.
                    this.samplesWritten += (long) resampled.length;
                    converted = resampled;
                    return new codec.DecodeResult(converted, timeUs / 1000L, 2);
                }
            }
        }
        return EMPTY_PACKET;
    }

    public final void resetTiming(long presentationTimeUs) {
        long startUs = Math.max(0L, presentationTimeUs);
        this.startOffsetUs = startUs;
        this.samplesWritten = 0L;
        this.nextTimeUs = startUs;
        this.started = true;
    }

    /**
     * Appends the block to history, then emits one output per step of sampleRate / 16000 input
     * samples while halfWidth samples remain to the right of the position, and finally trims the
     * history that is no longer needed.
     */
    public final float[] resample(float[] input, int length) {
        double ratio;

        if (!this.primed) {
            // Pad the history with halfWidth zeros so the first output has a full filter window.
            this.ensureCapacity(this.halfWidth + length);
            for (int i = 0, width = this.halfWidth; i < width; ++i) {
                this.history[i] = 0.0F;
            }

            this.historyLength = this.halfWidth;
            // Starting at halfWidth centres the first output on the first real sample, just after
            // the padding.
            this.fractionalPos = (double) this.halfWidth;
            this.primed = true;
        }

        this.ensureCapacity(this.historyLength + length);

        for (int i = 0; i < length; ++i) {
            this.history[this.historyLength + i] = DecoderState.sanitizeFloat(input[i]);
        }

        this.historyLength += length;
        ratio = (double) this.sampleRate / 16000.0F;
        // When downsampling, a lower cutoff stretches the sinc. Ratio 3 gives 0.95 / 3, or about
        // 0.317, which puts the filter edge near 7600 Hz; for other ratios the cutoff stays 1.
        double cutoff = ratio > 1.0 ? 0.95 / ratio : 1.0;
        int halfWidth = this.halfWidth;
        double halfWidthF = (double) halfWidth;
        // Example: halfWidth 8 plus 1024 new samples give historyLength 1032 and a limit of 1024,
        // so at ratio 3 the positions 8, 11, and so on up to 1022 give 339 outputs.
        int maxInputExclusive = this.historyLength - halfWidth;
        // The appended samples stay in history, so the next call uses a block too short to produce
        // output.
        if (maxInputExclusive <= 0) {
            return EMPTY_FLOATS;
        } else {
            double maxInput = (double) maxInputExclusive;
            double capacity = maxInput - this.fractionalPos;
            if (capacity < 0.0) {
                capacity = 0.0;
            }

            // In the example this is (int)(1016 / 3) + 2 = 340; the doubling below covers any
            // shortfall.
            int needed = (int) (capacity / ratio) + 2;
            int count = 0;
            if (this.outBuffer.length < needed) {
                this.outBuffer = new float[Math.max(needed, Math.max(this.outBuffer.length * 2, 512))];
            }

            while (this.fractionalPos < maxInput) {
                int center = (int) Math.floor(this.fractionalPos);
                double sum = 0.0;
                double weightSum = 0.0;
                int tap = -halfWidth;
                if (tap <= halfWidth) {
                    while (true) {
                        int target = center + tap;
                        // Taps outside the valid history are skipped, as are taps at distance
                        // halfWidth or more, where the window reaches zero.
                        if (target >= 0 && target < this.historyLength) {
                            double distance = (double) target - this.fractionalPos;
                            if (Math.abs(distance) < halfWidthF) {
                                double cosTerm = (1.0 + Math.cos(3.141592653589793 * distance / halfWidthF)) * 0.5;
                                double x = distance * cutoff;
                                double sinc;
                                // The centre tap would give 0 / 0, so the sinc's limit of 1 is
                                // used instead.
                                if (Math.abs(x) < 1.0E-9) {
                                    sinc = 1.0;
                                } else {
                                    double pix = x * 3.141592653589793;
                                    sinc = Math.sin(pix) / pix;
                                }

                                // The cutoff factor scales every weight alike, so it cancels in
                                // sum / weightSum.
                                double weight = sinc * cosTerm * cutoff;
                                sum += (double) this.history[target] * weight;
                                weightSum += weight;
                            }
                        }

                        if (tap == halfWidth) {
                            break;
                        }

                        ++tap;
                    }
                }

                // Dividing by the weight sum keeps a constant input of 0.5 at 0.5, even where taps
                // were skipped; a near-zero weight sum gives 0.
                float value = Math.abs(weightSum) > 1.0E-9 ? (float) (sum / weightSum) : 0.0F;
                if (count >= this.outBuffer.length) {
                    this.outBuffer = Arrays.copyOf(this.outBuffer, this.outBuffer.length * 2);
                }

                this.outBuffer[count] = kotlin.ranges.RangesKt.coerceIn(value, -1.0F, 1.0F);
                // Ratio 3 steps three input samples per output, while 8000 Hz (ratio 0.5) gives
                // two outputs per input sample.
                this.fractionalPos += ratio;
                ++count;
            }

            // Drop history that no later output can reach.
            int consumed = (int) Math.floor(this.fractionalPos) - halfWidth;
            // Continuing the example, the position ends at 1025, so 1017 samples are dropped and
            // 15 remain, and the position becomes 8, with halfWidth samples before it.
            if (consumed < 0) {
                consumed = 0;
            }

            if (consumed > 0 && consumed <= this.historyLength) {
                int remaining = this.historyLength - consumed;
                if (remaining > 0) {
                    System.arraycopy(this.history, consumed, this.history, 0, remaining);
                }

                this.historyLength = remaining;
                this.fractionalPos -= (double) consumed;
            }

            if (count != 0) {
                // The result is copied because the next call overwrites outBuffer.
                return Arrays.copyOf(this.outBuffer, count);
            } else {
                return EMPTY_FLOATS;
            }
        }
    }

    /**
     * The array doubles, with a floor of 2048, and keeps its samples; for example, 3000 required
     * on a 2048-entry array gives 4096.
     */
    public final void ensureCapacity(int requiredCapacity) {
        if (requiredCapacity > this.history.length) {
            float[] copy = Arrays.copyOf(this.history, Math.max(requiredCapacity, Math.max(this.history.length * 2, 2048)));
            this.history = copy;
        }
    }
}
