/*
 * Wraps a track output to adjust Dolby Vision formats and, when GPU reshaping is chosen, to copy
 * each sample's bytes for RPU parsing. f handles each format. A profile-128 stream keeps its
 * format for one colour case, uses a Dolby Vision decoder when one is usable, and is otherwise
 * rebuilt as HEVC. A profile-32 stream without a decoder gets a new RpuTimelineCache and an HEVC
 * format when the GPU renderer supports HDR output. Once rpuParser is set, g and e append sample
 * bytes to sampleBuffer while still forwarding them. Then a passes each finished sample to the
 * cache, logs diagnostics and keeps only the bytes that belong to later samples.
 */
package io.telrivo.player;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import logging.Logger;

public final class DolbyVisionTrackOutput extends o1.v_2 {

    /**
     * Only the first bufferedBytes bytes are valid. The array grows through ensureBufferCapacity
     * and is never shrunk.
     */
    public byte[] sampleBuffer;
    public int bufferedBytes;
    /**
     * The parse-error count as it stood at the last warning logged by a, used to limit how many
     * warnings are logged.
     */
    public int reportedUnusable;
    public final String streamKey;
    public final p0.a0_2 scratchData;
    public final HdrCapabilityChecker host;
    public RpuTimelineCache rpuParser;

    public DolbyVisionTrackOutput(HdrCapabilityChecker host, o1.j0_2 trackOutput, String streamKey) {
        super(trackOutput);
        this.host = host;
        this.streamKey = streamKey;
        this.sampleBuffer = new byte[0];
        this.scratchData = new p0.a0_2();
    }

    @Override
    public final void b(int length, p0.a0_2 data) {
        Intrinsics.checkNotNullParameter(data, "data");
        e(data, length, 0);
    }

    @Override
    public final int d(m0.m_2 input, int length, boolean allowEndOfInput) {
        Intrinsics.checkNotNullParameter(input, "input");
        return g(input, length, allowEndOfInput);
    }

    /**
     * Without an RPU cache the read is passed on unchanged. With one, the bytes are read straight
     * into sampleBuffer after the bytes already held there.
     */
    @Override
    public final int g(m0.m_2 input, int length, boolean allowEndOfInput) {
        try {
            Intrinsics.checkNotNullParameter(input, "input");
            RpuTimelineCache rpuTimelineCache = this.rpuParser;
            if (rpuTimelineCache == null) {
                return a_3.g(input, length, allowEndOfInput);
            }
            ensureBufferCapacity(this.bufferedBytes + length);
            int read = input.read(this.sampleBuffer, this.bufferedBytes, length);
            // At end of input, -1 is returned only when the caller allows it; otherwise
            // EOFException is thrown.
            if (read == -1) {
                if (allowEndOfInput) {
                    return -1;
                }
                throw new EOFException();
            }
            byte[] buffer = this.sampleBuffer;
            int start = this.bufferedBytes;
            p0.a0_2 parsableByteArray = this.scratchData;
            parsableByteArray.N(buffer, start + read);
            parsableByteArray.P(this.bufferedBytes);
            // The new bytes go out through super.e, not this class's e, so they are not appended
            // to sampleBuffer a second time.
            super.e(parsableByteArray, read, 0);
            this.bufferedBytes += read;
            return read;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unchanged, checked exceptions included.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void e(p0.a0_2 data, int length, int sampleDataPart) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Only sample-data part 0 with a positive length is copied. Other parts are forwarded
        // without being buffered.
        if (this.rpuParser != null && sampleDataPart == 0 && length > 0) {
            ensureBufferCapacity(this.bufferedBytes + length);
            System.arraycopy(data.a_3, data.b, this.sampleBuffer, this.bufferedBytes, length);
            this.bufferedBytes += length;
        }
        super.e(data, length, sampleDataPart);
    }

    @Override
    public final void a(long timeUs, int flags, int size, int offset, o1.i0_2 cryptoData) {
        // The superclass is called first, so sample metadata goes downstream even if the RPU
        // handling below fails.
        super.a(timeUs, flags, size, offset, cryptoData);
        RpuTimelineCache rpuTimelineCache = this.rpuParser;
        if (rpuTimelineCache == null) {
            return;
        }
        try {
            // offset counts buffered bytes that already belong to the next sample. For example,
            // 5000 buffered with offset 200 means the first 4800 bytes are this sample.
            int parsed = this.bufferedBytes - offset;
            // Samples with crypto data are not parsed; the finally block still trims the buffer
            // for them.
            if (parsed > 0 && cryptoData == null) {
                rpuTimelineCache.addPacket(timeUs, this.sampleBuffer, parsed);
                // The summary is logged once, when the packet count is exactly 120.
                if (rpuTimelineCache.packetCount == 120L) {
                    HdrCapabilityChecker hdrCapabilityChecker = this.host;
                    long rpuCount = rpuTimelineCache.rpuCount;
                    long packetCount = rpuTimelineCache.packetCount;
                    DolbyRpuParser dolbyRpuParser = rpuTimelineCache.parser;
                    String s = "[DV] RPU: " + rpuCount + "/" + packetCount + " samples, " + dolbyRpuParser.parseErrors + " unusable, " + dolbyRpuParser.crcMismatches + " CRC mismatches, " + dolbyRpuParser.trailerCount + " with trailing bytes";
                    Logger.log(hdrCapabilityChecker.logSink, "ExoVideoView", 'i', s, null);
                }
                DolbyRpuParser dolbyRpuParser2 = rpuTimelineCache.parser;
                int parseErrors = dolbyRpuParser2.parseErrors;
                int reported = this.reportedUnusable;
                // Because reportedUnusable stores the error count rather than the number of
                // warnings, error counts of 1, 2 and then 5 log three warnings, and nothing is
                // logged after that. A single jump from 0 to 4 logs only once.
                if (parseErrors > reported && reported < 3) {
                    this.reportedUnusable = parseErrors;
                    String lastError = dolbyRpuParser2.lastError;
                    String s = "[DV] RPU unusable at " + timeUs + "us: " + lastError + " (parsed=" + parsed + " size=" + size + " offset=" + offset + " buffered=" + this.bufferedBytes + ")";
                    Logger.log(this.host.logSink, "ExoVideoView", 'w', s, null);
                    Log.w("ExoVideoView", "[DV] sample NALs: " + describeNalUnits(this.sampleBuffer, parsed));
                    byte[] buffer = this.sampleBuffer;
                    // Formats the last 400 bytes of the sample, or all of them if the sample is
                    // shorter, using DispatchingFunction.
                    Log.w("ExoVideoView", "[DV] sample tail: " + k5.d_2.Z(RangesKt.until(Math.max(0, parsed - 400), parsed), "", null, null, new DispatchingFunction(1, buffer), 30));
                }
            }
        } catch (Exception e) {
            Logger.log(this.host.logSink, "ExoVideoView", 'w', "[DV] RPU copy failed", e);
            return;
        } finally {
            // Keep only the bytes that belong to samples after this one.
            int kept = RangesKt.coerceIn(offset, 0, this.bufferedBytes);
            if (kept > 0) {
                byte[] buffer = this.sampleBuffer;
                System.arraycopy(buffer, this.bufferedBytes - kept, buffer, 0, kept);
            }
            this.bufferedBytes = kept;
        }
    }

    @Override
    public final void f(m0.w_2 format) {
        Intrinsics.checkNotNullParameter(format, "format");
        HdrCapabilityChecker hdrCapabilityChecker = this.host;
        String mimeType = format.p;
        String trackId = format.k;
        // Formats that are not Dolby Vision, or whose profile cannot be read or is neither 32 nor
        // 128, reach the superclass unchanged.
        if (Intrinsics.areEqual(mimeType, "video/dolby-vision")) {
            Pair codecProfileAndLevel = p0.g_2.c(format);
            if (codecProfileAndLevel != null) {
                Integer firstProfile = (Integer) codecProfileAndLevel.first;
                if (firstProfile != null) {
                    int profile = firstProfile;
                    if (profile != 32) {
                        if (profile == 128) {
                            m0.l colorInfo = format.F;
                            // When the color info matches this case, the format passes through
                            // untouched, with no decoder check and no log line.
                            if (colorInfo != null && colorInfo.b == 1) {
                                int transfer = colorInfo.c;
                                if (transfer == 6 || transfer == -1) {
                                    super.f(format);
                                    return;
                                }
                            }
                            boolean hasDecoder = hdrCapabilityChecker.hasDolbyVisionDecoder(128);
                            boolean hdr = hdrCapabilityChecker.isHdrSupported();
                            // Below API 26 a decoder is enough. From API 26 the display must also
                            // report HDR support, or the stream falls back to the HEVC base layer.
                            if (hasDecoder && (Build.VERSION.SDK_INT < 26 || hdr)) {
                                Logger.log(hdrCapabilityChecker.logSink, "ExoVideoView", 'i', "[DV] " + trackId + ": Dolby Vision decoder (DV display=" + hdr + ")", null);
                            } else {
                                Logger.log(hdrCapabilityChecker.logSink, "ExoVideoView", 'i', "[DV] " + trackId + ": HEVC base layer (P7 decoder=" + hasDecoder + ", DV display=" + hdr + ")", null);
                                m0.v_2 builder = format.a();
                                builder.o = m0.w0_2.p("video/hevc");
                                builder.j = null;
                                format = new m0.w_2(builder);
                            }
                        }
                    } else {
                        // If a cache already exists from an earlier format on this track, it is
                        // reused without probing again or notifying again, and the format is
                        // simply rebuilt.
                        RpuTimelineCache rpuTimelineCache = this.rpuParser;
                        if (rpuTimelineCache == null) {
                            if (hdrCapabilityChecker.hasDolbyVisionDecoder(32)) {
                                Logger.log(hdrCapabilityChecker.logSink, "ExoVideoView", 'i', "[DV] " + trackId + ": Dolby Vision decoder (DV display=" + hdrCapabilityChecker.isHdrSupported() + ")", null);
                                rpuTimelineCache = null;
                            } else {
                                HdrColorUtils sMathHelper = DolbyVisionGlRenderer.sMathHelper;
                                Boolean supported = DolbyVisionGlRenderer.sHdrOutputSupported;
                                boolean z;
                                // The renderer's result is cached. While it is null the GPU is
                                // probed once, and only an explicit TRUE afterwards counts as
                                // supported.
                                if (supported != null) {
                                    z = supported;
                                } else {
                                    sMathHelper.probeGpuCapabilities();
                                    z = Intrinsics.areEqual(DolbyVisionGlRenderer.sHdrOutputSupported, Boolean.TRUE);
                                }
                                if (z) {
                                    Logger.log(hdrCapabilityChecker.logSink, "ExoVideoView", 'i', "[DV] " + trackId + ": HEVC + GPU reshaping (no P5 decoder)", null);
                                    rpuTimelineCache = new RpuTimelineCache();
                                    this.rpuParser = rpuTimelineCache;
                                    // The reshape listener is told about this streamKey only when
                                    // a new cache is created, not when an existing one is reused.
                                    hdrCapabilityChecker.reshapeListener.onReshapingStarted(this.streamKey);
                                } else {
                                    Logger.log(hdrCapabilityChecker.logSink, "ExoVideoView", 'w', "[DV] " + trackId + ": no Dolby Vision decoder and no GPU reshaping, not playable", null);
                                    rpuTimelineCache = null;
                                }
                            }
                        }
                        if (rpuTimelineCache != null) {
                            m0.v_2 builder = format.a();
                            builder.o = m0.w0_2.p("video/hevc");
                            builder.j = null;
                            // The rebuilt HEVC format carries the RpuTimelineCache that collects
                            // this track's samples.
                            builder.l = rpuTimelineCache;
                            format = new m0.w_2(builder);
                        }
                    }
                }
            }
        }
        super.f(format);
    }

    /**
     * Growth is at least to double the current size and at least to 64 KiB. For example, an empty
     * buffer that needs 100 bytes becomes 65536 bytes, and a 65536-byte buffer that needs 70000
     * becomes 131072.
     */
    public final void ensureBufferCapacity(int required) {
        byte[] buffer = this.sampleBuffer;
        if (required > buffer.length) {
            this.sampleBuffer = Arrays.copyOf(buffer, Math.max(required, Math.max(buffer.length * 2, 65536)));
        }
    }

    /** Lists the Annex-B NAL units in the buffer as "type@offset+size". */
    public static String describeNalUnits(byte[] data, int length) {
        // Scans for three-byte 00 00 01 start codes and records the offset just after each one as
        // the start of a unit.
        ArrayList arrayList = new ArrayList();
        int pos = 0;
        while (true) {
            int third = pos + 2;
            if (third >= length) {
                break;
            }
            if (data[pos] != 0 || data[pos + 1] != 0 || data[third] != 1) {
                pos++;
            } else {
                pos += 3;
                arrayList.add(Integer.valueOf(pos));
            }
        }
        ArrayList arrayList2 = new ArrayList(k5.f_2.T(arrayList));
        Iterator it = arrayList.iterator();
        int index = 0;
        while (true) {
            int nextIndex = index + 1;
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            if (index >= 0) {
                int start = ((Number) next).intValue();
                // A unit ends where the next start code begins, or at length for the last unit.
                // The type is the six bits after the first header bit. For example, a header byte
                // of 0x40 gives type 32, and a unit starting at 3 with the next code at 20 reports
                // "32@3+14".
                int end = nextIndex < arrayList.size() ? ((Number) arrayList.get(nextIndex)).intValue() - 3 : length;
                int nalType = (data[start] >> 1) & 63;
                StringBuilder sb = new StringBuilder();
                sb.append(nalType);
                sb.append('@');
                sb.append(start);
                sb.append('+');
                sb.append(end - start);
                arrayList2.add(sb.toString());
                index = nextIndex;
            } else {
                throw new ArithmeticException("Index overflow has happened.");
            }
        }
        // Entries are joined with single spaces, so a buffer with no start codes gives an empty
        // string.
        return k5.d_2.Z(arrayList2, " ", null, null, null, 62);
    }

    /**
     * The cast to T has no effect at runtime, so the throwable is thrown as it is. The
     * RuntimeException return type only lets callers write "throw sneakyThrow(e)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
