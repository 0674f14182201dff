/*
 * Collects helpers for the player's audio decoding and HDR video path: a one-time GPU extension
 * probe that caches two flags on DolbyVisionGlRenderer, format support checks and PCM sample
 * reading for audio, and colour math plus GLSL source generation for video. resolveColorParams
 * turns stream and codec colour signalling into an HdrFrameParams whose transfer, range and PQ
 * peak suit the shader builders and tone-map tables. The Java curves pqEotf, pqOetf and
 * bt2390ToneMap compute the same formulas as the GLSL emitted by buildPqShaderLib, so CPU tables
 * and GPU output stay aligned only if both sides change together. Several helpers read lookup
 * tables and matrices held as static fields on DolbyVisionGlRenderer.
 */
package io.telrivo.player;

import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.util.GlUtil;
import androidx.media3.decoder.ffmpeg.CuveeFfmpegDecoderBridge;

import java.nio.ByteBuffer;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class DecoderState {

    /**
     * Shared instance through which the two instance methods, probeGpuCapabilities and
     * isSupportedFormat, are reached; every other member is static.
     */
    public static final DecoderState INSTANCE = new DecoderState();

    /**
     * Probes GPU GL extension support once on a throwaway EGL context and caches the result.
     */
    public synchronized void probeGpuCapabilities() {
        // Once both cached flags are non-null the probe is skipped, and because the method is
        // synchronized a second caller waits and then sees the values the first one wrote.
        if (DolbyVisionGlRenderer.sHdrOutputSupported != null && DolbyVisionGlRenderer.sPqOutputSupported != null) return;
        boolean yuvTarget = false;
        boolean pq = false;
        try {
            EGLDisplay dpy = GlUtil.getDefaultEglDisplay();
            // GL_EXTENSIONS is read between creating the context through GlUtil.createEglContext and releasing it
            // in the finally block, so the release runs even when the surface step or the query
            // throws.
            EGLContext ctx = GlUtil.createEglContext(EGL14.EGL_NO_CONTEXT, dpy, 3, GlUtil.EGL_CONFIG_ATTRIBUTES_RGBA_8888);
            try {
                EGLSurface surf = GlUtil.createFocusedPlaceholderEglSurface(ctx, dpy);
                String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
                // A null extension string is replaced so the checks below always receive a
                // non-null value.
                if (ext == null) ext = "";
                if (!surf.equals(EGL14.EGL_NO_SURFACE)) GlUtil.destroyEglSurface(dpy, surf);
                yuvTarget = StringsKt.contains(ext, "GL_EXT_YUV_target", false);
                // pq is true whenever yuvTarget is; otherwise it takes the result of the second
                // extension check.
                pq = yuvTarget || StringsKt.contains(ext, "GL_OES_EGL_image_external_essl3", false);
            } finally {
                GlUtil.destroyEglContext(dpy, ctx);
            }
        } catch (Exception e) {
            // An exception leaves the two locals as last assigned (false unless already set) and
            // control still reaches the caching below, so a failed probe is not retried on later
            // calls.
            Log.w("ExoVideoView", "[DV] GPU GL capability probe failed", e);
        }
        Log.i("ExoVideoView", "[DV] GPU capabilities: yuvTarget=" + yuvTarget + " hdrToneMap=" + pq);
        // Both flags are written only after both checks, so the early return at the top sees a
        // finished probe.
        DolbyVisionGlRenderer.sHdrOutputSupported = yuvTarget;
        DolbyVisionGlRenderer.sPqOutputSupported = pq;
    }

    /**
     * Raw PCM is accepted only with positive format.sampleRate and format.channelCount and an encoding that
     * pcmEncodingBytes recognises; every other MIME type is judged by
     * CuveeFfmpegDecoderBridge.supportsFormat, and a missing MIME type is rejected.
     */
    public boolean isSupportedFormat(androidx.media3.common.Format format) {
        String mime = format.sampleMimeType;
        if (mime == null) return false;
        if (mime.equals("audio/raw")) {
            return format.sampleRate > 0 && format.channelCount > 0 && pcmEncodingBytes(format.pcmEncoding) > 0;
        }
        return CuveeFfmpegDecoderBridge.supportsFormat(mime);
    }

    /**
     * Returns bytes per sample for an encoding code, matching for each code the width
     * readPcmSample consumes; 0 marks an unrecognised code, which isSupportedFormat treats as
     * unsupported.
     */
    public static int pcmEncodingBytes(int encoding) {
        switch (encoding) {
            case C.ENCODING_PCM_16BIT:
                return 2;
            case C.ENCODING_PCM_8BIT:
                return 1;
            case C.ENCODING_PCM_FLOAT:
                return 4;
            case C.ENCODING_PCM_24BIT:
            case C.ENCODING_PCM_24BIT_BIG_ENDIAN:
                return 3;
            case C.ENCODING_PCM_16BIT_BIG_ENDIAN:
                return 2;
            case C.ENCODING_PCM_32BIT_BIG_ENDIAN:
                return 4;
            case C.ENCODING_PCM_32BIT:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Decodes one sample at offset into a float, in [-1, 1) for the integer layouts; the caller
     * must leave the code's pcmEncodingBytes width after offset, and unknown codes give 0. In the
     * signed integer cases the most significant byte is shifted without & 0xFF, so Java's byte
     * sign extension supplies the sign of the whole value.
     */
    public static final float readPcmSample(byte[] bytes, int offset, int encoding) {
        switch (encoding) {
            case C.ENCODING_PCM_16BIT:
                int ulo1 = bytes[offset] & 0xFF;
                // Little-endian 16-bit: bytes {0x00, 0x80} make 0x80 the byte -128, shifted to
                // -32768, giving -1.0; {0xFF, 0x7F} give 32767 / 32768.
                int usign1 = bytes[offset + 1] << 8;
                return (usign1 | ulo1) / 32768.0f;
            case C.ENCODING_PCM_8BIT:
                // Unsigned 8-bit centred on 128: byte 0 gives -1.0, 128 gives 0.0 and 255 gives
                // 127 / 128.
                return ((bytes[offset] & 0xFF) - 128) / 128.0f;
            case C.ENCODING_PCM_FLOAT:
                int uf0 = bytes[offset] & 0xFF;
                int uf1 = (bytes[offset + 1] & 0xFF) << 8;
                int uf2 = (bytes[offset + 2] & 0xFF) << 16;
                int uf3 = (bytes[offset + 3] & 0xFF) << 24;
                // Reassembles little-endian IEEE-754 float bits and returns them unscaled, so NaN
                // or infinities pass through; sanitizeFloat can zero them.
                return Float.intBitsToFloat(uf0 | uf1 | uf2 | uf3);
            case C.ENCODING_PCM_24BIT_BIG_ENDIAN:
                int u3 = bytes[offset] << 16;
                int u4 = (bytes[offset + 1] & 0xFF) << 8;
                int u5 = bytes[offset + 2] & 0xFF;
                // Big-endian 24-bit, divided by 2^23 so the signed range maps to [-1, 1).
                return (u3 | u4 | u5) / 8388608.0f;
            case C.ENCODING_PCM_32BIT_BIG_ENDIAN:
                int u6 = (bytes[offset] & 0xFF) << 24;
                int u7 = (bytes[offset + 1] & 0xFF) << 16;
                int u8 = (bytes[offset + 2] & 0xFF) << 8;
                int u9 = bytes[offset + 3] & 0xFF;
                // Big-endian 32-bit; the first byte is masked here, but shifting it into bit 31
                // restores the sign. Divided by 2^31.
                return (u6 | u7 | u8 | u9) / 2147483648.0f;
            case C.ENCODING_PCM_16BIT_BIG_ENDIAN:
                int uhi16 = bytes[offset] << 8;
                int ulo16 = bytes[offset + 1] & 0xFF;
                // Big-endian 16-bit: the same arithmetic as the little-endian 16-bit case with the
                // byte order swapped.
                return (uhi16 | ulo16) / 32768.0f;
            case C.ENCODING_PCM_24BIT:
                int ulo = bytes[offset] & 0xFF;
                int umid = (bytes[offset + 1] & 0xFF) << 8;
                int ub = bytes[offset + 2] << 16;
                // Little-endian 24-bit: the unmasked third byte carries the sign.
                return (ub | umid | ulo) / 8388608.0f;
            case C.ENCODING_PCM_32BIT:
                int ut0 = bytes[offset] & 0xFF;
                int ut1 = (bytes[offset + 1] & 0xFF) << 8;
                int ut2 = (bytes[offset + 2] & 0xFF) << 16;
                int ut3 = (bytes[offset + 3] & 0xFF) << 24;
                // Little-endian 32-bit; the order of the OR operands does not matter because each
                // byte occupies its own bits.
                return (ut3 | ut1 | ut2 | ut0) / 2147483648.0f;
            default:
                return 0.0f;
        }
    }

    public static final float sanitizeFloat(float v) {
        // NaN fails the comparison and infinities exceed Float.MAX_VALUE, so both become 0; every
        // finite value is returned unchanged.
        return Math.abs(v) <= Float.MAX_VALUE ? v : 0.0f;
    }

    // Dolby Vision renderer
    /**
     * Resolves per-frame HDR colour parameters, or null if the stream signals an SDR or gamma 2.2
     * transfer, or if only the codec reports an SDR transfer.
     *
     * The stream's PQ or HLG transfer takes precedence over the codec's; without either, the
     * output mode picks HLG or PQ. The peak is only derived from static metadata for non-HLG
     * transfers.
     */
    public static final HdrFrameParams resolveColorParams(
            VideoOutputMode outputMode,
            androidx.media3.common.Format streamFormat,
            MediaFormat codecFormat) {
        // A missing stream format or colour info leaves transfer at -1, meaning the stream gives
        // no transfer.
        androidx.media3.common.ColorInfo colorInfo = streamFormat != null ? streamFormat.colorInfo : null;
        int transfer = colorInfo != null ? colorInfo.colorTransfer : -1;
        // Stream transfer codes 3 and 10 return null at once, before any codec data is read.
        if (transfer == 3 || transfer == 10) {
            return null;
        }

        // Only codec transfer codes 3, 6 and 7 are kept; any other value, or an absent key, stays
        // -1 and is ignored below.
        int codecTransfer = -1;
        if (codecFormat != null && codecFormat.containsKey("color-transfer")) {
            switch (codecFormat.getInteger("color-transfer")) {
                case 3: codecTransfer = 3; break;
                case 6: codecTransfer = 6; break;
                case 7: codecTransfer = 7; break;
            }
        }

        // Codec code 3 ends the call only when the stream gave no transfer; with any stream code
        // present the method carries on.
        if (codecTransfer == 3 && transfer == -1) return null;

        int resolvedTransfer;
        // Precedence is stream 6 or 7, then codec 6 or 7, then the output mode. Example: no stream
        // code and codec 6 give 6; neither side signalling gives 7 for HDR_HLG_SDR and 6 for any
        // other mode.
        if (transfer == 6 || transfer == 7) {
            resolvedTransfer = transfer;
        } else if (codecTransfer == 6 || codecTransfer == 7) {
            resolvedTransfer = codecTransfer;
        } else {
            resolvedTransfer = outputMode == VideoOutputMode.HDR_HLG_SDR ? 7 : 6;
        }

        int colorRange = -1;
        // Codec range codes 1 and 2 are taken as they are; otherwise colorInfo.colorRange decides, 1
        // staying 1 and anything else, including missing colour info, becoming 2.
        if (codecFormat != null && codecFormat.containsKey("color-range")) {
            switch (codecFormat.getInteger("color-range")) {
                case 1: colorRange = 1; break;
                case 2: colorRange = 2; break;
            }
        }
        if (colorRange == -1) {
            colorRange = (colorInfo != null && colorInfo.colorRange == 1) ? 1 : 2;
        }

        // Transfer 7 keeps this default peak; every other transfer derives it from static
        // metadata.
        float peakNormalized = PQ_SDR_PEAK_NORMALIZED;
        if (resolvedTransfer != 7) {
            byte[] codecHdr = null;
            if (codecFormat != null && codecFormat.containsKey("hdr-static-info")) {
                ByteBuffer b = codecFormat.getByteBuffer("hdr-static-info");
                if (b != null) {
                    // duplicate() gives an independent position, so copying the bytes does not
                    // advance the buffer held by the MediaFormat.
                    ByteBuffer dup = b.duplicate();
                    byte[] arr = new byte[dup.remaining()];
                    dup.get(arr);
                    codecHdr = arr;
                }
            }
            // parseMaxLuminance returns the default both for a short block and for out-of-range
            // peaks, so the check below treats either case, and a peak that equals the default
            // exactly, as no codec value and parses the stream's bytes instead.
            float best = parseMaxLuminance(codecHdr);
            // Prefer the codec's static metadata; fall back to the stream's.
            peakNormalized = codecHdr != null && codecHdr.length >= 25 && best != PQ_SDR_PEAK_NORMALIZED
                    ? best
                    : parseMaxLuminance(colorInfo != null ? colorInfo.hdrStaticInfo : null);
        }

        return new HdrFrameParams(peakNormalized, resolvedTransfer, colorRange);
    }

    /**
     * Normalised PQ peak returned by parseMaxLuminance whenever no usable luminance is found, and
     * kept unchanged for transfer 7.
     */
    private static final float PQ_SDR_PEAK_NORMALIZED = 0.7518f;

    public static float parseMaxLuminance(byte[] data) {
        // Needs at least 25 bytes and reads two little-endian 16-bit values; each counts only in
        // [204, 9999). Example: bytes 21-22 = 0xE8, 0x03 give 1000, in range, so the result is
        // pqOetf(0.1); with those bytes 0 and bytes 17-18 giving 4000, it is pqOetf(0.4).
        if (data == null || data.length < 25) return PQ_SDR_PEAK_NORMALIZED;
        int maxCompact = (data[17] & 0xFF) | ((data[18] & 0xFF) << 8);
        int maxCompactRev = (data[21] & 0xFF) | ((data[22] & 0xFF) << 8);
        // Prefer the content light level (bytes 21-22), then the mastering display peak (bytes 17-18).
        int max;
        if (maxCompactRev >= 204 && maxCompactRev < 9999) {
            max = maxCompactRev;
        } else if (maxCompact >= 204 && maxCompact < 9999) {
            max = maxCompact;
        } else {
            return PQ_SDR_PEAK_NORMALIZED;
        }
        // Encode the nit value as a normalised PQ signal.
        return (float) pqOetf(max / 10000.0);
    }

    /** Converts a 12-bit PQ code to nits. */
    public static final double pqCodeToNits(int code) {
        // Multiplying by 10000 turns pqEotf's unit (1.0 = 10000 nits) into nits; the code passes
        // through RangesKt.coerceIn with bounds 0 and 4095 and is then divided by 4095.
        return pqEotf(RangesKt.coerceIn(code, 0, 4095) / 4095.0) * 10000.0;
    }

    /**
     * Builds a table mapping PQ codes to linear light where 1.0 is the 203-nit reference white,
     * tone-mapped when the source peak exceeds the SDR peak.
     */
    public static float[] buildToneMapLut(int size, double srcPeakPq) {
        // The table has size + 1 entries so index idx holds PQ code idx / size; lut[0] keeps
        // Java's default 0, matching pqEotf(0). Example: size 4 samples codes 0.25, 0.5, 0.75 and
        // 1.0. With size 0 the loop does not run and a single zero entry is returned.
        float[] lut = new float[size + 1];
        double step = 1.0 / size;
        // Sources whose peak is at or below the SDR peak PQ value get no roll-off and are only
        // scaled by 10000 / 203 (49.261...), putting 203 nits at 1.0.
        boolean toneMap = srcPeakPq > 0.5559541;
        for (int idx = 1; idx <= size; idx++) {
            double linear = pqEotf(idx * step);
            lut[idx] = (float) (toneMap ? bt2390ToneMap(linear, srcPeakPq) : linear * 49.26108374384236);
        }
        return lut;
    }

    public static float[] transposeMat3(float[] m) {
        // Swaps rows and columns of a 3×3 held in nine floats; GLSL's mat3 constructor fills
        // column by column, so emitting the transpose makes the shader matrix act on vectors as
        // the Java array does when read row by row.
        return new float[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    /** Desaturation strength for a tone-mapped signal maximum. */
    public static float desatCoefficient(float sigMax) {
        // At or below 1.0 the value comes from DolbyVisionGlRenderer.desatLut, indexed by the
        // result of RangesKt.coerceIn times 4096, rounded; above 1.0 it is 0.9 * ((sigMax - 0.18) /
        // sigMax)^0.2, the shader's coeff for such values. Example: sigMax 2.0 gives 0.9 *
        // 0.91^0.2 ≈ 0.883.
        if (sigMax <= 1.0F) {
            int idx = (int) (RangesKt.coerceIn(sigMax, 0.0F, 1.0F) * 4096 + 0.5F);
            return DolbyVisionGlRenderer.desatLut[idx];
        }
        double d = sigMax;
        return (float) (Math.pow(Math.max(d - 0.18, 1e-06) / d, 0.2) * 0.9);
    }

    /** BT.2390 roll-off of linear light (1.0 = 10000 nits) to the SDR peak, scaled to reference white. */
    public static double bt2390ToneMap(double linear, double srcPeakPq) {
        // Zero or negative light maps to 0 without evaluating the curve.
        if (linear <= 0.0) {
            return 0.0;
        }
        // The signal is normalised to the source peak, so 1.0 is the source peak and anything
        // brighter is capped there first.
        double sigPqN = Math.min(pqOetf(linear), srcPeakPq) / srcPeakPq;
        // maxLum is the SDR peak on that scale and ks = 2 * maxLum - 1 is the knee; below ks the
        // signal passes unchanged. Example: srcPeakPq 0.7518 gives maxLum ≈ 0.7395 and ks ≈ 0.479.
        double maxLum = 0.5559541 / srcPeakPq;
        double ks = maxLum * 2.0 - 1.0;
        if (!(sigPqN < ks)) {
            // Above the knee a cubic Hermite spline runs from ks to maxLum; at sigPqN = 1 (tb = 1)
            // the ks and slope terms vanish and the result is exactly maxLum, so the source peak
            // lands on the SDR peak. ksInv stays at least 1e-6 so a knee at 1.0 cannot divide by
            // zero.
            double ksInv = Math.max(1.0 - ks, 1e-06);
            double tb = (sigPqN - ks) / ksInv;
            double tb2 = tb * tb;
            double tb3 = tb2 * tb;
            double tb2x3 = 3.0 * tb2;
            sigPqN = (tb3 * -2.0 + tb2x3) * maxLum + ((tb3 - tb2 * 2.0 + tb) * ksInv + (tb3 * 2.0 - tb2x3 + 1.0) * ks);
        }
        // Returns to PQ on the source's scale, then to linear light with 203 nits at 1.0, the same
        // scaling as buildToneMapLut's branch without roll-off.
        return pqEotf(Math.max(sigPqN, 0.0) * srcPeakPq) * 49.26108374384236;
    }

    /** PQ signal to linear light, 1.0 = 10000 nits. */
    public static double pqEotf(double code) {
        // The input passes through RangesKt.coerceIn with bounds 0 and 1; the exponents 0.0126833... and
        // 6.2773946... are 1/78.84375 and 1/0.1593017578125, the PQ_M2 and PQ_M1 constants of the
        // shader library.
        double e = RangesKt.coerceIn(code, 0.0, 1.0);
        if (e != 0.0) {
            double p = Math.pow(e, 0.012683313515655966);
            double num = Math.max(p - 0.8359375, 0.0);
            double den = 18.8515625 - p * 18.6875;
            // A non-positive numerator or denominator returns 0; for signals in [0, 1] p is at
            // most 1, so the denominator stays positive.
            if (!(num <= 0.0) && !(den <= 0.0)) {
                return Math.pow(num / den, 6.277394636015326);
            }
        }
        return 0.0;
    }

    /** Linear light (1.0 = 10000 nits) to PQ signal. */
    public static double pqOetf(double linear) {
        // Input passes through RangesKt.coerceIn with bounds 0 and 1, and zero returns 0 directly. Example:
        // 0.0203 (203 nits) encodes to about 0.58, and 1.0 encodes to exactly 1.0.
        double l = RangesKt.coerceIn(linear, 0.0, 1.0);
        if (l == 0.0) {
            return 0.0;
        }
        double y = Math.pow(l, 0.1593017578125);
        return Math.pow((18.8515625 * y + 0.8359375) / (y * 18.6875 + 1.0), 78.84375);
    }

    /** GLSL PQ helpers, optionally followed by the SDR tone-mapping function. */
    public static String buildPqShaderLib(boolean withToneMap) {
        // The BT.2020-to-BT.709 matrix is transposed before being written as a GLSL mat3 literal.
        float[] m = transposeMat3(DolbyVisionGlRenderer.xyzToRgbMatrix);
        String pqLib = "const float PQ_M1 = 0.1593017578125;\n"
                + "const float PQ_M2 = 78.84375;\n"
                + "const float PQ_C1 = 0.8359375;\n"
                + "const float PQ_C2 = 18.8515625;\n"
                + "const float PQ_C3 = 18.6875;\n"
                + "\n"
                + "vec3 pqEotf(vec3 e) {\n"
                + "  vec3 p = pow(clamp(e, 0.0, 1.0), vec3(1.0 / PQ_M2));\n"
                + "  return pow(max(p - PQ_C1, 0.0) / max(PQ_C2 - PQ_C3 * p, 1e-6), vec3(1.0 / PQ_M1));\n"
                + "}\n"
                + "\n"
                + "vec3 pqOetf(vec3 l) {\n"
                + "  vec3 y = pow(clamp(l, 0.0, 1.0), vec3(PQ_M1));\n"
                + "  return pow((PQ_C1 + PQ_C2 * y) / (1.0 + PQ_C3 * y), vec3(PQ_M2));\n"
                + "}\n";
        // Without tone mapping only pqEotf and pqOetf are emitted, so any shader calling
        // c2ToneMapToSdr must request the full library.
        if (!withToneMap) {
            return pqLib;
        }
        // c2ToneMapToSdr applies bt2390ToneMap's curve per channel, blends it with a
        // hue-preserving rescale by desatCoefficient's weight, scales by 203 / 160 and converts to
        // BT.709, then performs rgbToArgbClamped's luma-preserving gamut squeeze before a 1/2.4
        // power.
        return pqLib
                + "const float MP_REF_WHITE = 203.0;\n"
                + "const float TARGET_PEAK = 160.0;\n"
                + "const float SDR_WHITE = 0.016;\n"
                + "const float SDR_PEAK_PQ = 0.5559541;\n"
                + "const float BT2390_KNEE_OFFSET = 1.0;\n"
                + "const float DESAT_STRENGTH = 0.9;\n"
                + "const float DESAT_EXPONENT = 0.2;\n"
                + "const float DESAT_THRESHOLD = 0.18;\n"
                + "const mat3 BT2020_TO_BT709 = mat3(\n"
                + "    " + m[0] + ", " + m[1] + ", " + m[2] + ",\n"
                + "    " + m[3] + ", " + m[4] + ", " + m[5] + ",\n"
                + "    " + m[6] + ", " + m[7] + ", " + m[8] + ");\n"
                + "\n"
                + "vec3 c2ToneMapToSdr(vec3 rgbLinear10k, float srcPeakPq) {\n"
                + "  vec3 color = max(rgbLinear10k, 0.0) * (10000.0 / MP_REF_WHITE);\n"
                + "  if (srcPeakPq > SDR_PEAK_PQ) {\n"
                + "    vec3 sig = color;\n"
                + "    float sigOrig = max(max(sig.r, sig.g), sig.b);\n"
                + "    vec3 sigPq = min(pqOetf(rgbLinear10k), vec3(srcPeakPq));\n"
                + "    vec3 sigPqN = sigPq / srcPeakPq;\n"
                + "    float maxLum = SDR_PEAK_PQ / srcPeakPq;\n"
                + "    float ks = (1.0 + BT2390_KNEE_OFFSET) * maxLum - BT2390_KNEE_OFFSET;\n"
                + "    float ksInv = max(1.0 - ks, 1e-6);\n"
                + "    vec3 tb = (sigPqN - ks) / ksInv;\n"
                + "    vec3 tb2 = tb * tb;\n"
                + "    vec3 tb3 = tb2 * tb;\n"
                + "    vec3 pb = (2.0 * tb3 - 3.0 * tb2 + 1.0) * ks\n"
                + "            + (tb3 - 2.0 * tb2 + tb) * ksInv\n"
                + "            + (-2.0 * tb3 + 3.0 * tb2) * maxLum;\n"
                + "    vec3 outPqN = mix(pb, sigPqN, vec3(lessThan(sigPqN, vec3(ks))));\n"
                + "    vec3 sigMapped = pqEotf(max(outPqN, 0.0) * srcPeakPq) * (10000.0 / MP_REF_WHITE);\n"
                + "    float sigMax = max(max(sigMapped.r, sigMapped.g), sigMapped.b);\n"
                + "    float coeff = DESAT_STRENGTH * pow(max(sigMax - DESAT_THRESHOLD, 1e-6) / max(sigMax, 1.0), DESAT_EXPONENT);\n"
                + "    float scale = sigOrig > 1e-6 ? sigMax / sigOrig : 1.0;\n"
                + "    color = mix(color * scale, sigMapped, coeff);\n"
                + "  }\n"
                + "  vec3 rgb709 = BT2020_TO_BT709 * (color * (MP_REF_WHITE / TARGET_PEAK));\n"
                + "  float luma = dot(vec3(0.2126, 0.7152, 0.0722), rgb709);\n"
                + "  float minC = min(min(rgb709.r, rgb709.g), rgb709.b);\n"
                + "  float maxC = max(max(rgb709.r, rgb709.g), rgb709.b);\n"
                + "  float lowS = minC < 0.0 ? luma / max(luma - minC, 1e-6) : 1.0;\n"
                + "  float hiS = maxC > 1.0 ? (1.0 - luma) / max(maxC - luma, 1e-6) : 1.0;\n"
                + "  float s = clamp(min(lowS, hiS), 0.0, 1.0);\n"
                + "  rgb709 = clamp(vec3(luma) + (rgb709 - vec3(luma)) * s, 0.0, 1.0);\n"
                + "  return pow(rgb709, vec3(1.0 / 2.4));\n"
                + "}\n";
    }

    // SDR output
    public static String buildYuvShaderSource(int colorTransfer, int colorRange, boolean useYuvTarget) {
        String header;
        String decls;
        // With the YUV-target extension the shader reads raw Y, Cb, Cr and converts them with the
        // full-range matrix and zero luma offset when colorRange is 1, otherwise the limited-range
        // matrix and a 0.0625 luma offset; without it the sampled .rgb is used as it is and
        // nothing extra is declared.
        if (useYuvTarget) {
            // The text block ends at the closing quotes with no trailing newline, which is why a
            // newline is appended after the header during assembly.
            header = """
                    #extension GL_OES_EGL_image_external : require
                    #extension GL_EXT_YUV_target : require
                    precision highp float;
                    uniform __samplerExternal2DY2YEXT uTexSampler;""";
            boolean fullRange = (colorRange == 1);
            float[] t = transposeMat3(fullRange ? DolbyVisionGlRenderer.yuvToRgbMatrixFull : DolbyVisionGlRenderer.yuvToRgbMatrix);
            String offset = fullRange ? "0.0" : "0.0625";
            decls = "const vec3 YUV_OFFSET = vec3(" + offset + ", 0.5, 0.5);\n"
                    + "const mat3 YUV_TO_RGB = mat3(\n"
                    + "    " + t[0] + ", " + t[1] + ", " + t[2] + ",\n"
                    + "    " + t[3] + ", " + t[4] + ", " + t[5] + ",\n"
                    + "    " + t[6] + ", " + t[7] + ", " + t[8] + ");\n";
        } else {
            header = """
                    #extension GL_OES_EGL_image_external_essl3 : require
                    precision highp float;
                    uniform samplerExternalOES uTexSampler;""";
            decls = "";
        }

        String texRead;
        if (useYuvTarget) {
            texRead = "  vec3 encoded = clamp(YUV_TO_RGB * (texture(uTexSampler, vTexSamplingCoord).xyz - YUV_OFFSET), 0.0, 1.0);\n";
        } else {
            texRead = "  vec3 encoded = clamp(texture(uTexSampler, vTexSamplingCoord).rgb, 0.0, 1.0);\n";
        }

        // Only transfer 7 selects the HLG path; every other value decodes the sample as PQ.
        boolean useHlg = (colorTransfer == 7);
        String hlgBlock;
        String toLinear;
        if (useHlg) {
            // hlgToLinear10k inverts the HLG curve (v² / 3 up to 0.5, exponential above) into
            // scene light, then scales it by 0.1 * Ys^0.2 with the BT.2020 luma weights; zero luma
            // gives black.
            hlgBlock = "const float HLG_A = 0.17883277;\n"
                    + "const float HLG_B = 0.28466892;\n"
                    + "const float HLG_C = " + DolbyVisionGlRenderer.HLG_C + ";\n"
                    + "vec3 hlgToLinear10k(vec3 e) {\n"
                    + "  vec3 v = clamp(e, 0.0, 1.0);\n"
                    + "  vec3 low = (v * v) / 3.0;\n"
                    + "  vec3 high = (exp((v - HLG_C) / HLG_A) + HLG_B) / 12.0;\n"
                    + "  vec3 scene = mix(high, low, vec3(lessThanEqual(v, vec3(0.5))));\n"
                    + "  float ys = dot(vec3(0.2627, 0.6780, 0.0593), scene);\n"
                    + "  float gain = ys > 1e-6 ? 0.1 * pow(ys, 0.2) : 0.0;\n"
                    + "  return scene * gain;\n"
                    + "}\n";
            toLinear = "  vec3 rgb = hlgToLinear10k(encoded);\n";
        } else {
            hlgBlock = "";
            toLinear = "  vec3 rgb = pqEotf(encoded);\n";
        }

        // GLSL needs functions declared before use, so the uniforms, YUV constants, PQ library,
        // tone-mapper and HLG block all precede main.
        StringBuilder sb = new StringBuilder("#version 300 es\n");
        sb.append(header).append("\n");
        sb.append("uniform float uSrcPeakPq;\n");
        sb.append("in vec2 vTexSamplingCoord;\n");
        sb.append("out vec4 outColor;\n");
        sb.append(decls);
        sb.append(buildPqShaderLib(true));
        sb.append(hlgBlock);
        sb.append("\nvoid main() {\n");
        sb.append(texRead);
        sb.append(toLinear);
        // Every variant tone-maps to SDR, so each declares uSrcPeakPq and the caller sets it.
        sb.append("  outColor = vec4(c2ToneMapToSdr(rgb, uSrcPeakPq), 1.0);\n");
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Squeezes chroma toward luma until the colour fits, then quantises to opaque ARGB. Example:
     * (1.2, 0.5, 0.5) has Y ≈ 0.6488; red exceeds 1, so scale = 0.3512 / 0.5512 ≈ 0.637, giving
     * about (1.0, 0.554, 0.554) with Y unchanged.
     */
    public static int rgbToArgbClamped(float r, float g, float b) {
        // 1) Luminance (Rec. 709).
        float Y = 0.2126f * r + 0.7152f * g + 0.0722f * b;

        // 2) Most-negative and most-over-unity channels.
        float minC = Math.min(r, Math.min(g, b));
        float maxC = Math.max(r, Math.max(g, b));

        // 3) Conservative chroma-scale factor in [0, 1]: each term bounds the
        //    unknown scale s.t. clamp(Y + s*(c-Y), 0, 1) is exactly limited.
        float scale = 1.0f;
        if (minC < 0.0f) {
            float s = Y / Math.max(Y - minC, 1e-6f);
            if (s < scale) scale = s;
        }
        if (maxC > 1.0f) {
            float s = (1.0f - Y) / Math.max(maxC - Y, 1e-6f);
            if (s < scale) scale = s;
        }
        // scale goes negative only when Y itself is below 0 or above 1; flooring it at 0 turns the
        // pixel into the grey value Y.
        if (scale < 0.0f) scale = 0.0f;

        // 4) Apply the same scale to (r, g, b) — hue and Y preserved to within
        //    floating-point rounding, then clip.
        float rClip = Y + scale * (r - Y);
        float gClip = Y + scale * (g - Y);
        float bClip = Y + scale * (b - Y);

        // 5) Quantise to 8 bits through the SDR OETF table.
        byte[] sdrOetfLut = DolbyVisionGlRenderer.sdrOetfLut;
        // Each channel indexes sdrOetfLut at round(value * 16383) after RangesKt.coerceIn with bounds 0 and
        // 1; & 0xFF reads the stored byte as 0–255.
        int ir = sdrOetfLut[(int) (RangesKt.coerceIn(rClip, 0.0f, 1.0f) * 16383 + 0.5f)] & 0xFF;
        int ig = sdrOetfLut[(int) (RangesKt.coerceIn(gClip, 0.0f, 1.0f) * 16383 + 0.5f)] & 0xFF;
        int ib = sdrOetfLut[(int) (RangesKt.coerceIn(bClip, 0.0f, 1.0f) * 16383 + 0.5f)] & 0xFF;
        // Alpha is always 0xFF; red, green and blue fill bits 16–23, 8–15 and 0–7.
        return (0xFF << 24) | (ir << 16) | (ig << 8) | ib;
    }

    // MMR shader generator
    public static String buildMmrShaderSource(RpuFrame hdrMeta, boolean outputPQ) {
        // decls collects one uniform per coefficient and body the per-component code; uniform
        // names carry the component, segment and term indices, so the code uploading values must
        // build the same names. Each ComponentCurve in hdrMeta.curves, in list order, fills one
        // ipt channel.
        StringBuilder decls = new StringBuilder();
        StringBuilder body = new StringBuilder();

        int compIdx = 0;
        for (ComponentCurve comp : hdrMeta.curves) {
            int pc = comp.breakpoints.length;
            // n pivots give n - 1 segments; a single segment emits no branch and no pivot uniform.
            // Example: 3 pivots on component 0 produce "if (s < uPivot0_1) … else …" and declare
            // only uPivot0_1, since the outer pivots are not referenced and uBound0 limits the
            // result instead.
            int nSeg = pc - 1;
            String idx = String.valueOf(compIdx);

            decls.append("uniform vec2 uBound").append(idx).append(";\n");
            body.append("  s = sig[").append(idx).append("];\n");

            for (int seg = 0; seg < nSeg; seg++) {
                if (nSeg > 1) {
                    if (seg == 0) {
                        body.append("  if (s < uPivot").append(idx).append("_1) {\n");
                    } else if (seg < pc - 2) {
                        // Middle segments compare against pivot seg + 1 and the last segment takes
                        // the else, so pivots 1 to nSeg - 1 are each declared once, at the segment
                        // they start.
                        body.append(unnamed.Strings.concat("  } else if (s < uPivot", compIdx, "_", seg + 1, ") {\n"));
                    } else {
                        body.append("  } else {\n");
                    }
                    if (seg > 0) {
                        decls.append(unnamed.Strings.concat("uniform float uPivot", compIdx, "_", seg, ";\n"));
                    }
                }

                // Flag 1 emits a constant uMmrK plus, per term t, a vec3 dot and a vec4 dot with
                // the expressions named by DolbyVisionGlRenderer.sigFieldNames[t] and
                // sigxFieldNames[t]; termCounts[seg] is bounded by those arrays' lengths.
                if (comp.segmentKinds[seg] == 1) {
                    decls.append(unnamed.Strings.concat("uniform float uMmrK", compIdx, "_", seg, ";\n"));
                    body.append("    r = uMmrK").append(idx).append("_").append(seg).append(";\n");
                    int terms = comp.mmrTermCounts[seg];
                    for (int t = 0; t < terms; t++) {
                        decls.append("uniform vec3 uMmrA").append(idx).append("_").append(seg).append("_").append(t).append(";\n");
                        decls.append("uniform vec4 uMmrB").append(idx).append("_").append(seg).append("_").append(t).append(";\n");
                        body.append("    r += dot(uMmrA").append(idx).append("_").append(seg).append("_").append(t)
                                .append(", ").append(DolbyVisionGlRenderer.sigNames[t]).append(") + ")
                                .append("dot(uMmrB").append(idx).append("_").append(seg).append("_").append(t)
                                .append(", ").append(DolbyVisionGlRenderer.sigxNames[t]).append(");\n");
                    }
                } else {
                    // Any other flag emits a quadratic in this component's own code, in Horner
                    // form: x + y·s + z·s².
                    decls.append(unnamed.Strings.concat("uniform vec3 uPoly", compIdx, "_", seg, ";\n"));
                    body.append("    r = (uPoly").append(idx).append("_").append(seg).append(".z * s + uPoly")
                            .append(idx).append("_").append(seg).append(".y) * s + uPoly").append(idx)
                            .append("_").append(seg).append(".x;\n");
                }
            }
            if (nSeg > 1) body.append("  }\n");
            // The result is clamped to uBound's x..y and stored at this component's index of ipt,
            // a vec3.
            body.append("  ipt[").append(idx).append("] = clamp(r, uBound").append(idx).append(".x, uBound").append(idx).append(".y);\n");
            compIdx++;
        }

        // PQ output re-encodes the linear result without tone mapping; SDR output calls
        // c2ToneMapToSdr, which is why the tone-mapper is requested from buildPqShaderLib only
        // when outputPQ is false.
        String outLine = outputPQ
                ? "  outColor = vec4(pqOetf(rgb), 1.0);\n"
                : "  outColor = vec4(c2ToneMapToSdr(rgb, uSrcPeakPq), 1.0);\n";

        // Always requires GL_EXT_YUV_target, the extension whose result probeGpuCapabilities
        // stores in sHdrOutputSupported. uSrcPeakPq is declared even for PQ output, where nothing
        // reads it.
        return "#version 300 es\n"
                + "#extension GL_OES_EGL_image_external : require\n"
                + "#extension GL_EXT_YUV_target : require\n"
                + "precision highp float;\n"
                + "uniform __samplerExternal2DY2YEXT uTexSampler;\n"
                + "uniform mat3 uNonlinear;\n"
                + "uniform vec3 uOffset;\n"
                + "uniform mat3 uLms2Rgb;\n"
                + "uniform float uSrcPeakPq;\n"
                + "in vec2 vTexSamplingCoord;\n"
                + "out vec4 outColor;\n"
                + decls + "\n"
                + buildPqShaderLib(!outputPQ) + "\n"
                + "void main() {\n"
                + "  // Raw base layer codes (full range), normalised to [0, 1].\n"
                + "  vec3 sig = clamp(texture(uTexSampler, vTexSamplingCoord).xyz, 0.0, 1.0);\n"
                + "  vec4 sigx = vec4(sig.xxy * sig.yzz, sig.x * sig.y * sig.z);\n"
                + "  vec3 sig2 = sig * sig;\n"
                + "  vec3 sig3 = sig2 * sig;\n"
                + "  vec4 sigx2 = sigx * sigx;\n"
                + "  vec4 sigx3 = sigx2 * sigx;\n"
                + "  vec3 ipt;\n"
                + "  float s;\n"
                + "  float r;\n"
                + body + "\n"
                + "  // IPT -> PQ-coded LMS (RPU matrix and offsets) -> linear LMS -> linear BT.2020, 1.0 = 10000 nits.\n"
                + "  vec3 rgb = uLms2Rgb * pqEotf(uNonlinear * (ipt - uOffset));\n"
                + "  rgb = max(rgb, 0.0);\n"
                + outLine
                + "}\n";
    }
}
