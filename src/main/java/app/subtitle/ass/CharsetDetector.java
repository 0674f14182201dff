/*
 * Converts a byte range of subtitle text in an unknown encoding into UTF-8 bytes.
 * detectAndConvertToUtf8 first honours a UTF-8 or UTF-16 byte order mark and passes through input
 * that isValidUtf8 accepts. Otherwise it gathers byte statistics in one pass, then scores
 * candidates in a fixed order (GB18030/GBK, Big5, Shift_JIS, Korean, windows-1251, windows-1252)
 * and keeps the highest. A CJK candidate only competes if decodeStrict succeeds, and every charset
 * name is resolved through firstSupportedCharset. The winning text is re-encoded as UTF-8.
 */
package app.subtitle.ass;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

public abstract class CharsetDetector {
    // Frequent two-byte codes, used when scoring the Korean decoding.
    public static final HashSet commonHangulCodes;

    /**
     * Returns the first name the runtime supports, or null if none. Names are tried in order, so
     * callers list the preferred charset first, e.g. GB18030 before GBK.
     */
    public static Charset firstSupportedCharset(String... names) {
        for (String name : names) {
            Object result;
            try {
                result = Charset.isSupported(name) ? Charset.forName(name) : null;
            } catch (Throwable throwable) {
                // Lookup errors such as an illegal charset name are caught here, so the loop moves
                // on to the next name instead of propagating the error.
                result = kotlin.ResultKt.createFailure(throwable);
            }
            // A failure result counts as absent, as does the null from an unsupported name.
            Charset charset = (Charset) (result instanceof Result.Failure ? null : result);
            if (charset != null) {
                return charset;
            }
        }
        return null;
    }

    /**
     * Matches ASCII A–Z (65–90) and a–z (97–122) only.
     */
    public static boolean isAsciiLetter(int value) {
        return (65 <= value && value < 91) || (97 <= value && value < 123);
    }

    /**
     * True for the Latin-1 letter block 192–255, except the multiplication and division signs 215
     * and 247, plus the four extra codes 161, 191, 140 and 156. The scorers use it to recognise
     * accented Latin text.
     */
    public static boolean isExtendedLatinLetter(int value) {
        return (192 <= value && value < 256 && value != 215 && value != 247)
                || value == 161 || value == 191 || value == 140 || value == 156;
    }

    /**
     * Checks the range for UTF-8 well-formedness: leads 194–223 take one continuation byte,
     * 224–239 take two and 240–244 take three. Leads 128–193 and 245–255 fail at once, as does any
     * sequence cut off by the end. Example: 195 169 passes as one two-byte character, while 192
     * 128 fails because 192 is never a valid lead.
     */
    public static boolean isValidUtf8(byte[] data, int offset, int length) {
        Intrinsics.checkNotNullParameter(data, "data");
        int end = length + offset;
        while (offset < end) {
            int lead = data[offset] & 0xff;
            if (lead < 128) {
                offset++;
            } else if (194 <= lead && lead < 224) {
                if (offset + 1 < end && (data[offset + 1] & 0xc0) == 128) {
                    offset += 2;
                } else {
                    return false;
                }
            } else if (224 <= lead && lead < 240) {
                if (offset + 2 >= end) {
                    return false;
                }
                byte second = data[offset + 1];
                int secondValue = second & 0xff;
                // The allowed second byte depends on the lead: 224 needs 160–191 (no overlong
                // forms), 237 needs 128–159 (no UTF-16 surrogates), and any other lead needs only
                // a continuation byte. So 237 160 128 is rejected.
                if ((data[offset + 2] & 0xc0) == 128 && (lead != 224 ? lead != 237 ? (second & 0xc0) == 128 : 128 <= secondValue && secondValue < 160 : 160 <= secondValue && secondValue < 192)) {
                    offset += 3;
                } else {
                    return false;
                }
            } else if (240 <= lead && lead < 245) {
                if (offset + 3 >= end) {
                    return false;
                }
                byte second = data[offset + 1];
                int secondValue = second & 0xff;
                byte third = data[offset + 2];
                byte fourth = data[offset + 3];
                if ((third & 0xc0) == 128 && (fourth & 0xc0) == 128) {
                    // Likewise, lead 240 requires 144–191 to block overlong forms, and lead 244
                    // requires 128–143 to stay at or below U+10FFFF.
                    if (lead != 240 ? lead != 244 ? (second & 0xc0) == 128 : 128 <= secondValue && secondValue < 144 : 144 <= secondValue && secondValue < 192) {
                        offset += 4;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses REPORT for both malformed and unmappable input, so any bad sequence yields null rather
     * than replacement characters. That null is what keeps a CJK candidate out of the contest.
     */
    public static String decodeStrict(byte[] bytes, int offset, int length, Charset charset) {
        try {
            CharsetDecoder decoder = charset.newDecoder();
            CodingErrorAction codingErrorAction = CodingErrorAction.REPORT;
            return decoder.onMalformedInput(codingErrorAction).onUnmappableCharacter(codingErrorAction).decode(ByteBuffer.wrap(bytes, offset, length)).toString();
        } catch (CharacterCodingException unused) {
            return null;
        }
    }

    static {
        Integer[] codes = {49356, 45217, 49338, 46274, 49339, 47270, 49351, 49057, 46517, 47054, 51151, 46297, 45293, 49654, 48301, 51153, 45527, 48103, 49366, 48878, 49124, 48576, 46287, 47278, 48840, 46055, 48316, 49572, 47291, 49601, 46039, 49372, 51160, 46569, 45268, 49065, 47023, 47824, 47288, 45253, 45994, 47344, 47531, 49132, 49056, 45538, 47564, 45306, 49358, 49403, 49574, 47583, 45224, 46300, 49656, 46315, 49646, 48838, 47267, 49404};
        // Fills commonHangulCodes once at class load. Entries are later compared against keys built
        // as lead << 8 | trail in the Korean scorer.
        HashSet hashSet = new HashSet(MapsKt.mapCapacity(60));
        for (int index = 0; index < 60; index++) {
            hashSet.add(codes[index]);
        }
        commonHangulCodes = hashSet;
    }

    /**
     * Returns UTF-8 bytes for raw[offset, offset + length). A length of zero or less yields an
     * empty array.
     */
    public static byte[] detectAndConvertToUtf8(byte[] raw, int offset, int length) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        if (length <= 0) {
            return new byte[0];
        }
        // UTF-8 byte order mark 239 187 191: the rest of the range is returned as is, without
        // validation.
        if (length >= 3 && (raw[offset] & 0xff) == 239 && (raw[offset + 1] & 0xff) == 187 && (raw[offset + 2] & 0xff) == 191) {
            return ArraysKt.copyOfRange(raw, offset + 3, offset + length);
        }
        // UTF-16 byte order marks (255 254 little endian here, 254 255 big endian below) decode
        // the remainder with the String constructor. That constructor substitutes replacement
        // characters for malformed units; the result is then re-encoded as UTF-8.
        if (length >= 2 && (raw[offset] & 0xff) == 255 && (raw[offset + 1] & 0xff) == 254) {
            Charset utf16 = StandardCharsets.UTF_16LE;
            Intrinsics.checkNotNullExpressionValue(utf16, "UTF_16LE");
            String decoded = new String(raw, offset + 2, length - 2, utf16);
            Charset utf8 = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullExpressionValue(utf8, "UTF_8");
            byte[] bytes = decoded.getBytes(utf8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            return bytes;
        }
        if (length >= 2 && (raw[offset] & 0xff) == 254 && (raw[offset + 1] & 0xff) == 255) {
            Charset utf16 = StandardCharsets.UTF_16BE;
            Intrinsics.checkNotNullExpressionValue(utf16, "UTF_16BE");
            String decoded = new String(raw, offset + 2, length - 2, utf16);
            Charset utf8 = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullExpressionValue(utf8, "UTF_8");
            byte[] bytes = decoded.getBytes(utf8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            return bytes;
        }
        if (isValidUtf8(raw, offset, length)) {
            // Valid UTF-8 is passed through. When the range covers the whole array, the caller's
            // array itself is returned; otherwise only the slice is returned.
            return (offset == 0 && length == raw.length) ? raw : ArraysKt.copyOfRange(raw, offset, length + offset);
        }
        int end = offset + length;
        int cyrillicLetters = 0;
        int latinAccentBytes = 0;
        int highBytes = 0;
        int singleHighRuns = 0;
        int longRunBytes = 0;
        int lowercaseCyrillic = 0;
        int frequentCyrillic = 0;
        int cyrillicWordBytes = 0;
        int cp1252Defined = 0;
        int latinLike = 0;
        boolean hasAsciiLetter = false;
        // Statistics over runs of bytes >= 128, used by the single-byte scorers
        int pos = offset;
        // Each maximal run of bytes >= 128 is examined once, and pos then jumps to runEnd. For
        // example, "caf" 233 " " gives highBytes 1 and singleHighRuns 1, and the preceding 'f'
        // makes the run eligible as a Latin accent.
        while (pos < end) {
            int value = raw[pos] & 0xff;
            if (value < 128) {
                if (isAsciiLetter(value)) {
                    hasAsciiLetter = true;
                }
                pos++;
            } else {
                int runEnd = pos;
                while (runEnd < end && (raw[runEnd] & 0xff) >= 128) {
                    runEnd++;
                }
                int runLength = runEnd - pos;
                highBytes += runLength;
                if (runLength == 1) {
                    singleHighRuns++;
                }
                if (runLength >= 3) {
                    longRunBytes += runLength;
                }
                // Neighbouring ASCII letters mark a run embedded in a word, which is typical of
                // accented Latin. A Cyrillic word run must have neither neighbour.
                boolean letterBefore = pos > offset && isAsciiLetter(raw[pos - 1] & 0xff);
                boolean letterAfter = runEnd < end && isAsciiLetter(raw[runEnd] & 0xff);
                boolean allCyrillic = true;
                boolean noLowercase = true;
                boolean noInnerUppercase = true;
                boolean allLatinLike = true;
                for (int index = pos; index < runEnd; index++) {
                    int current = raw[index] & 0xff;
                    // In windows-1251, bytes 192–255 plus 168 and 184 are letters, and 224–255
                    // plus 184 are the lowercase ones.
                    if ((192 <= current && current < 256) || current == 168 || current == 184) {
                        cyrillicLetters++;
                        // An uppercase letter past the first byte of a run clears
                        // noInnerUppercase. So only capitalised runs or runs with no lowercase can
                        // count as Cyrillic words.
                        if ((224 > current || current >= 256) && current != 184) {
                            if (index > pos) {
                                noInnerUppercase = false;
                            }
                        } else {
                            lowercaseCyrillic++;
                            noLowercase = false;
                        }
                        // Folds uppercase 192–223 onto lowercase by adding 32, so the frequency
                        // set below needs only lowercase codes.
                        int lower = (192 > current || current >= 224) ? current : current + 32;
                        if (lower == 224 || lower == 226 || lower == 228 || lower == 229 || lower == 232 || lower == 234 || lower == 235 || lower == 236 || lower == 237 || lower == 238 || lower == 239 || lower == 240 || lower == 241 || lower == 242 || lower == 243) {
                            frequentCyrillic++;
                        }
                    } else {
                        allCyrillic = false;
                        noLowercase = false;
                        noInnerUppercase = false;
                    }
                    // Counts bytes that windows-1252 defines; 129, 141, 143, 144 and 157 are its
                    // undefined positions.
                    if (current != 129 && current != 141 && current != 143 && current != 144 && current != 157) {
                        cp1252Defined++;
                    }
                    // latinLike covers Latin letters plus the windows-1252 punctuation codes
                    // listed here and in the switch. Any other byte makes the whole run not
                    // allLatinLike.
                    if (isExtendedLatinLetter(current) || current == 128 || current == 133 || current == 171 || current == 187 || current == 150 || current == 151) {
                        latinLike++;
                    } else {
                        switch (current) {
                            case 145:
                            case 146:
                            case 147:
                            case 148:
                                latinLike++;
                                break;
                            default:
                                allLatinLike = false;
                                break;
                        }
                    }
                }
                // Short runs of one or two Latin-like bytes touching an ASCII letter, like the 233
                // in "caf" 233, form the accent signal that both the Latin and the CJK scorers
                // check.
                if (runLength <= 2 && allLatinLike && (letterBefore || letterAfter)) {
                    latinAccentBytes += runLength;
                }
                // Runs of two or more Cyrillic letters with no ASCII letter on either side count
                // as Cyrillic word bytes. They must be either capitalised or free of lowercase.
                if (allCyrillic && (noInnerUppercase || noLowercase) && runLength >= 2 && !letterBefore && !letterAfter) {
                    cyrillicWordBytes += runLength;
                }
                pos = runEnd;
            }
        }
        // GB18030 is preferred, and GBK is used only if GB18030 is missing. The GB scan below runs
        // only if the strict decode succeeded.
        Charset gbCharset = firstSupportedCharset("GB18030", "GBK");
        String gbText = gbCharset != null ? decodeStrict(raw, offset, length, gbCharset) : null;
        // Defaults used when a scorer runs but rejects its input. The -50 for Cyrillic can still
        // win when no other candidate scored, while the best score starts at negative infinity so
        // any real score replaces it.
        double cyrillicScore = -50.0d;
        double shiftJisScore = -100.0d;
        double latinScore = Double.NEGATIVE_INFINITY;
        double bestScore = Double.NEGATIVE_INFINITY;
        String bestText = null;
        Charset bestCharset = null;
        boolean cjkDecoded = false;
        if (gbText != null) {
            int p = offset;
            double score = 0.0d;
            int latinPairs = 0;
            int pairs = 0;
            int gb2312Pairs = 0;
            int hanziPairs = 0;
            int gbkPairs = 0;
            boolean truncated = false;
            while (p < end) {
                int lead = raw[p] & 0xff;
                if (lead < 128) {
                    p++;
                    continue;
                }
                // A high lead byte at the very end has no trail byte, which disqualifies GB
                // entirely.
                if (p + 1 >= end) {
                    truncated = true;
                    break;
                }
                int trail = raw[p + 1] & 0xff;
                // GB18030 four-byte sequence
                if (48 <= trail && trail < 58 && p + 3 < end) {
                    score -= 2.0d;
                    pairs++;
                    p += 4;
                    continue;
                }
                pairs++;
                // Weights favour GB2312 level-one hanzi (lead 176–215, +3) over level two
                // (216–247, +0.8) and symbols (161–163, +1.2). Leads 164–175 are penalised with
                // -3.5.
                if (176 <= lead && lead < 216 && 161 <= trail && trail < 255) {
                    score += 3.0d;
                    hanziPairs++;
                    gb2312Pairs++;
                } else if (216 <= lead && lead < 248 && 161 <= trail && trail < 255) {
                    score += 0.8d;
                    gb2312Pairs++;
                } else if (161 <= lead && lead < 164 && 161 <= trail && trail < 255) {
                    score += 1.2d;
                    gb2312Pairs++;
                } else if (164 <= lead && lead < 176 && 161 <= trail && trail < 255) {
                    score -= 3.5d;
                    gb2312Pairs++;
                } else if (129 <= lead && lead < 161 && ((64 <= trail && trail < 127) || (128 <= trail && trail < 255))) {
                    score += 1.8d;
                    gbkPairs++;
                    if (trail >= 128) {
                        gb2312Pairs++;
                    }
                } else if (161 <= lead && lead < 255 && 64 <= trail && trail < 127) {
                    score -= 2.0d;
                    if (isExtendedLatinLetter(lead) && isAsciiLetter(trail)) {
                        latinPairs++;
                    }
                } else {
                    score += 0.5d;
                }
                p += 2;
            }
            double gbScore = Double.NEGATIVE_INFINITY;
            // Scores are normalised per high byte. Two level-one pairs give score 6 over highBytes
            // 4, so gbScore = 6 / 4 * 100 = 150. Input that looks like pure accented Latin is
            // pinned to -100 or -50 instead.
            if (!truncated && pairs != 0) {
                if (gb2312Pairs == 0 && latinPairs == pairs) {
                    gbScore = -100.0d;
                } else if (hanziPairs == 0 && gbkPairs == 0 && latinAccentBytes >= highBytes) {
                    gbScore = -50.0d;
                } else {
                    gbScore = score / Math.max(1, highBytes) * 100.0d;
                }
            }
            // GB is the first candidate, so it becomes the best whenever it scored. Each later
            // candidate must beat the current best strictly, so a tie keeps the earlier one.
            if (gbScore > Double.NEGATIVE_INFINITY) {
                bestScore = gbScore;
                bestText = gbText;
                bestCharset = gbCharset;
            }
            // cjkDecoded records that at least one CJK strict decode succeeded, which disables the
            // loose fallback near the end.
            cjkDecoded = true;
        }
        Charset big5Charset = firstSupportedCharset("Big5");
        String big5Text = big5Charset != null ? decodeStrict(raw, offset, length, big5Charset) : null;
        if (big5Text != null) {
            int p = offset;
            double score = 0.0d;
            int hanziPairs = 0;
            int highTrailPairs = 0;
            int pairs = 0;
            int latinPairs = 0;
            boolean invalid = false;
            while (p < end) {
                int lead = raw[p] & 0xff;
                if (lead < 128) {
                    p++;
                    continue;
                }
                if (p + 1 >= end) {
                    invalid = true;
                    break;
                }
                int trail = raw[p + 1] & 0xff;
                // Big5 is disqualified by any pair outside its layout: lead 161–249 with trail
                // 64–126 or 161–254. Leads 199 and 200 are excluded, as is lead 198 with a high
                // trail.
                if (!(((64 <= trail && trail < 127) || (161 <= trail && trail < 255)) && 161 <= lead && lead < 250 && lead != 199 && lead != 200 && (lead != 198 || trail < 127))) {
                    invalid = true;
                    break;
                }
                pairs++;
                if (trail >= 161) {
                    highTrailPairs++;
                }
                if (isExtendedLatinLetter(lead) && isAsciiLetter(trail)) {
                    latinPairs++;
                }
                if (164 <= lead && lead < 199) {
                    score += 3.0d;
                    hanziPairs++;
                } else if (161 <= lead && lead < 164) {
                    score += 1.2d;
                } else {
                    score += 0.8d;
                }
                p += 2;
            }
            double big5Score = Double.NEGATIVE_INFINITY;
            // Big5 needs at least one pair with lead 164–198 to score at all. It then uses the
            // same per-high-byte normalisation and Latin rejections as GB.
            if (!invalid && hanziPairs != 0 && pairs != 0) {
                if (highTrailPairs == 0 && latinPairs == pairs) {
                    big5Score = -100.0d;
                } else if (latinAccentBytes >= highBytes && highTrailPairs == 0) {
                    big5Score = -50.0d;
                } else {
                    big5Score = score / Math.max(1, highBytes) * 100.0d;
                }
            }
            if (big5Score > bestScore) {
                bestScore = big5Score;
                bestText = big5Text;
                bestCharset = big5Charset;
            }
            cjkDecoded = true;
        }
        Charset shiftJisCharset = firstSupportedCharset("windows-31j", "Shift_JIS");
        String shiftJisText = shiftJisCharset != null ? decodeStrict(raw, offset, length, shiftJisCharset) : null;
        if (shiftJisText != null) {
            int p = offset;
            double score = 0.0d;
            int highBytesSeen = 0;
            int kanaPairs = 0;
            int halfWidthKana = 0;
            boolean truncated = false;
            while (p < end) {
                int lead = raw[p] & 0xff;
                if (lead < 128) {
                    p++;
                    continue;
                }
                // Bytes 161–223 are single-byte half-width katakana in Shift_JIS and are
                // penalised.
                if (161 <= lead && lead < 224) {
                    score -= 3.5d;
                    halfWidthKana++;
                    highBytesSeen++;
                    p++;
                    continue;
                }
                if (p + 1 >= end) {
                    truncated = true;
                    break;
                }
                int trail = raw[p + 1] & 0xff;
                highBytesSeen += 2;
                // Lead 130 with trail 159–241 and lead 131 with trail 64–150 are the hiragana and
                // katakana rows, weighted highest. Other two-byte forms score lower, or cost 4
                // when no range matches.
                if (lead == 130 && 159 <= trail && trail < 242) {
                    score += 5.0d;
                    kanaPairs++;
                } else if (lead == 131 && 64 <= trail && trail < 151) {
                    score += 4.5d;
                    kanaPairs++;
                } else if (lead == 129 && 64 <= trail && trail < 173) {
                    score += 2.5d;
                } else if (136 <= lead && lead < 160) {
                    score += 3.0d;
                } else if (224 <= lead && lead < 235) {
                    score += 1.0d;
                } else {
                    score -= 4.0d;
                }
                p += 2;
            }
            // A truncated sequence rejects Shift_JIS. Without any kana pair, 1.5 per high byte is
            // subtracted; with half-width kana but no kana pair, the default -100 stays.
            if (truncated || highBytesSeen == 0) {
                shiftJisScore = Double.NEGATIVE_INFINITY;
            } else if (kanaPairs != 0 || halfWidthKana <= 0) {
                shiftJisScore = (kanaPairs == 0 ? score - (highBytesSeen * 1.5d) : score) / highBytesSeen * 100.0d;
            }
            if (shiftJisScore > bestScore) {
                bestScore = shiftJisScore;
                bestText = shiftJisText;
                bestCharset = shiftJisCharset;
            }
            cjkDecoded = true;
        }
        Charset koreanCharset = firstSupportedCharset("x-windows-949", "CP949", "EUC-KR");
        String koreanText = koreanCharset != null ? decodeStrict(raw, offset, length, koreanCharset) : null;
        if (koreanText != null) {
            int p = offset;
            boolean afterHangul = false;
            double score = 0.0d;
            int pairs = 0;
            int spacedHangul = 0;
            int invalidPairs = 0;
            int hangulPairs = 0;
            int frequentHangul = 0;
            boolean truncated = false;
            while (p < end) {
                int lead = raw[p] & 0xff;
                if (lead < 128) {
                    // A space between two Hangul syllables
                    if (lead == 32 && afterHangul && p + 2 < end) {
                        int nextLead = raw[p + 1] & 0xff;
                        int nextTrail = raw[p + 2] & 0xff;
                        if (176 <= nextLead && nextLead < 201 && 161 <= nextTrail && nextTrail < 255) {
                            spacedHangul++;
                        }
                    }
                    p++;
                    afterHangul = false;
                    continue;
                }
                if (p + 1 >= end) {
                    truncated = true;
                    break;
                }
                int trail = raw[p + 1] & 0xff;
                pairs++;
                // Key for the commonHangulCodes lookup, e.g. lead 176 and trail 161 give 176 * 256 +
                // 161 = 45217.
                int code = lead << 8 | trail;
                // Lead 176–200 with trail 161–254 is the EUC-KR Hangul syllable block. Pairs whose
                // key is in commonHangulCodes earn 4.8 instead of 2.2.
                if (176 <= lead && lead < 201 && 161 <= trail && trail < 255) {
                    hangulPairs++;
                    if (commonHangulCodes.contains(code)) {
                        score += 4.8d;
                        frequentHangul++;
                    } else {
                        score += 2.2d;
                    }
                    afterHangul = true;
                } else {
                    if (161 <= lead && lead < 165 && 161 <= trail && trail < 255) {
                        score += 1.0d;
                    } else {
                        score -= 3.0d;
                        invalidPairs++;
                    }
                    afterHangul = false;
                }
                p += 2;
            }
            double koreanScore;
            if (truncated || hangulPairs == 0 || pairs == 0) {
                koreanScore = Double.NEGATIVE_INFINITY;
            } else {
                // Each Hangul-space-Hangul pattern adds 2.5. With neither a frequent syllable nor
                // such a space, 2 per pair is subtracted. Example: four plain Hangul pairs give
                // 8.8 - 8 = 0.8, then 0.8 / 8 * 100 = 10.
                double adjusted = spacedHangul * 2.5d + score;
                if (frequentHangul == 0 && spacedHangul == 0) {
                    adjusted -= pairs * 2.0d;
                }
                // Invalid pairs cost another 2 each once they exceed a quarter of the Hangul pairs
                // (integer division). The total is then normalised per byte of all pairs.
                koreanScore = (invalidPairs > hangulPairs / 4 ? adjusted - invalidPairs * 2.0d : adjusted) / (pairs * 2.0d) * 100.0d;
            }
            if (koreanScore > bestScore) {
                bestScore = koreanScore;
                bestText = koreanText;
                bestCharset = koreanCharset;
            }
            cjkDecoded = true;
        }
        Charset cyrillicCharset = firstSupportedCharset("windows-1251");
        if (cyrillicCharset != null) {
            // All Cyrillic ratios use highBytes as the denominator. The input must be at least 85%
            // Cyrillic letters, at least 60% standalone word bytes and at most 25% Latin accent
            // bytes, or the -50 default stays.
            if (highBytes != 0 && cyrillicLetters != 0) {
                double total = highBytes;
                double cyrillicRatio = cyrillicLetters / total;
                double lowercaseRatio = lowercaseCyrillic / total;
                double frequentRatio = frequentCyrillic / total;
                double wordRatio = cyrillicWordBytes / total;
                if (!(cyrillicRatio < 0.85d) && !(wordRatio < 0.6d) && !(latinAccentBytes > total * 0.25d)) {
                    cyrillicScore = 20.0d * wordRatio + (frequentRatio * 45.0d + (lowercaseRatio * 45.0d + (cyrillicRatio * 35.0d + 60.0d)));
                    // Text that is mostly uppercase and low on frequent letters loses 90, so runs
                    // of capitals alone do not pass as Cyrillic.
                    if (lowercaseRatio < 0.45d && frequentRatio < 0.45d) {
                        cyrillicScore -= 90.0d;
                    }
                }
            } else {
                cyrillicScore = Double.NEGATIVE_INFINITY;
            }
            if (cyrillicScore > bestScore) {
                bestCharset = cyrillicCharset;
                bestScore = cyrillicScore;
                // bestText is cleared because no windows-1251 text has been decoded yet. The bytes
                // are decoded with bestCharset at the end.
                bestText = null;
            }
        }
        // Falls back to ISO-8859-1 when windows-1252 is unavailable.
        Charset latinCharset = firstSupportedCharset("windows-1252");
        if (latinCharset == null) {
            latinCharset = StandardCharsets.ISO_8859_1;
        }
        // highBytes is never zero here, because input that failed UTF-8 validation holds at least
        // one byte >= 128. So Latin always gets a finite score.
        if (highBytes != 0) {
            double total = highBytes;
            // Example: "café " with the single byte 233 gives every ratio 1 and longRunBytes 0, so
            // latinScore = 15 + 25 + 45 + 85 + 50 = 220. The share of bytes in runs of three or
            // more costs up to 140.
            latinScore = 50.0d * (singleHighRuns / total) + (85.0d * (latinAccentBytes / total) + (latinLike / total * 45.0d + (cp1252Defined / total * 25.0d + 15.0d))) - longRunBytes / total * 140.0d;
            // Any byte that windows-1252 leaves undefined costs another 40.
            if (cp1252Defined < highBytes) {
                latinScore -= 40.0d;
            }
        }
        String text;
        if (latinScore > bestScore) {
            // Latin won, but if the input has no ASCII letter anywhere and a strict GB decode
            // exists, the GB text is used instead while the Latin score is kept.
            if (!hasAsciiLetter && gbText != null) {
                bestCharset = gbCharset;
                text = gbText;
            } else {
                bestCharset = latinCharset;
                text = null;
            }
            bestScore = latinScore;
        } else {
            text = bestText;
        }
        // Nothing decoded strictly: compare loose GB and Big5 scores
        if (!cjkDecoded && bestScore <= 0.0d && highBytes >= 8 && longRunBytes * 2 >= highBytes) {
            // Loose fallback, used when no CJK strict decode succeeded, the best score is not
            // positive, there are at least 8 high bytes and at least half of them sit in runs of
            // three or more. Raw GB and Big5 tallies then decide.
            if (big5Charset != null) {
                int gbPos = offset;
                int gbRawScore = 0;
                while (gbPos < end) {
                    int lead = raw[gbPos] & 0xff;
                    if (lead < 128) {
                        gbPos++;
                        continue;
                    }
                    if (gbPos + 1 >= end) {
                        gbRawScore -= 6;
                        break;
                    }
                    int trail = raw[gbPos + 1] & 0xff;
                    // Same ranges as the GB scorer, with integer weights. Pairs that match no
                    // range still add 1, and a dangling lead costs 6.
                    gbRawScore += 176 <= lead && lead < 216 && 161 <= trail && trail < 255 ? 3
                            : 216 <= lead && lead < 248 && 161 <= trail && trail < 255
                            || 161 <= lead && lead < 164 && 161 <= trail && trail < 255 ? 1
                            : 164 <= lead && lead < 176 && 161 <= trail && trail < 255 ? -4
                            : 161 <= lead && lead < 255 && 64 <= trail && trail < 127 ? -2 : 1;
                    gbPos += 2;
                }
                int big5Pos = offset;
                int big5RawScore = 0;
                int big5Hanzi = 0;
                while (big5Pos < end) {
                    int lead = raw[big5Pos] & 0xff;
                    if (lead < 128) {
                        big5Pos++;
                        continue;
                    }
                    if (big5Pos + 1 >= end) {
                        big5RawScore -= 6;
                        break;
                    }
                    int trail = raw[big5Pos + 1] & 0xff;
                    if (((64 <= trail && trail < 127) || (161 <= trail && trail < 255))
                            && (161 <= lead && lead < 250 && lead != 199 && lead != 200 && (lead != 198 || trail < 127))) {
                        if (164 <= lead && lead < 199) {
                            big5RawScore += 3;
                            big5Hanzi++;
                        } else {
                            big5RawScore++;
                        }
                        big5Pos += 2;
                        continue;
                    }
                    // An invalid Big5 pair costs 6 and advances only one byte, so the scan can
                    // resynchronise on the next lead.
                    big5RawScore -= 6;
                    big5Pos = big5Pos + 1;
                }
                // Big5 wins only with at least one hanzi-range pair and a strictly higher tally.
                // Otherwise GB is chosen, or Latin if GB is unsupported.
                bestCharset = (big5Hanzi > 0 && big5RawScore > gbRawScore) ? big5Charset : gbCharset != null ? gbCharset : latinCharset;
            } else {
                bestCharset = gbCharset != null ? gbCharset : latinCharset;
            }
            text = null;
        }
        if (text == null) {
            if (bestCharset != null) {
                latinCharset = bestCharset;
            }
            Intrinsics.checkNotNull(latinCharset);
            // Decodes with the chosen charset when no text was kept. The String constructor
            // replaces unmappable bytes instead of failing.
            text = new String(raw, offset, length, latinCharset);
        }
        Charset utf8 = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(utf8, "UTF_8");
        // Every path that reaches here re-encodes the chosen text as UTF-8.
        byte[] bytes = text.getBytes(utf8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return bytes;
    }
}
