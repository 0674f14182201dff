/*
 * Converts between the formats a ClearKey DRM setup needs: hex or dashed UUID text into 16 raw
 * bytes, unpadded URL-safe base64 to and from bytes, and pairs of key id and key bytes into a
 * UTF-8 JSON Web Key set plus the ids as UUIDs. Both decoders report malformed text by returning
 * null instead of throwing, and both only ever produce 16-byte values. It also reads a loosely
 * typed map into a StreamDrm. It classifies a URL as DASH or progressive, and isProgressiveSource
 * calls isDashSource as part of its answer.
 */
package io.telrivo.player;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class ClearKeyUtil {
    // Reverse lookup for the URL-safe base64 alphabet; -1 marks invalid characters.
    public static final int[] decodeTable;

    static {
        // Sized 128 so any ASCII char indexes the table directly; entries not overwritten below
        // stay -1, which decodeBase64Char reports as invalid.
        int[] array = new int[128];
        for (int i = 0; i < 128; i++) {
            array[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            // Each alphabet char maps to its position, e.g. 'A' to 0, '-' to 62 and '_' to 63.
            array["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(i)] = i;
        }
        decodeTable = array;
    }

    /**
     * Each pair must hold a key id of at least 16 bytes first and the key bytes second; a shorter
     * id throws ArrayIndexOutOfBoundsException in the UUID loop. The ids come back as UUIDs in
     * input order next to the JSON bytes, with null as the third ParsedClearKeyDrm argument.
     */
    public static final ParsedClearKeyDrm toJwkSet(ArrayList pairs) {
        ArrayList keyUuids = new ArrayList(k5.f_2.T(pairs));
        Iterator it = pairs.iterator();
        while (it.hasNext()) {
            byte[] bytes = (byte[]) ((Pair) it.next()).getFirst();
            long msb = 0;
            // Folds bytes 0-7 big-endian into the high 64 bits; masking with 255 stops sign
            // extension, so byte -1 adds 0xFF rather than a run of one bits.
            for (int i = 0; i < 8; i++) {
                byte b = bytes[i];
                msb = (msb << 8) | (b & 255);
            }
            long lsb = 0;
            // Bytes 8-15 form the low 64 bits the same way, so a kid of 00 01 ... 0f yields UUID
            // 00010203-0405-0607-0809-0a0b0c0d0e0f.
            for (int i = 8; i < 16; i++) {
                byte b = bytes[i];
                lsb = (lsb << 8) | (b & 255);
            }
            keyUuids.add(new UUID(msb, lsb));
        }
        StringBuilder sb = new StringBuilder("{\"keys\":[");
        Iterator it2 = pairs.iterator();
        int iterationIdx2 = 0;
        while (it2.hasNext()) {
            Object objNext = it2.next();
            // The index starts at 0 and only grows, so it only turns negative after int wraparound
            // past Integer.MAX_VALUE entries.
            if (iterationIdx2 < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Pair entry = (Pair) objNext;
            byte[] kid = (byte[]) entry.getFirst();
            byte[] keyBody = (byte[]) entry.getSecond();
            // The comma goes before every entry but the first, so the array never ends in a
            // trailing comma.
            if (iterationIdx2 > 0) {
                sb.append(',');
            }
            // kid and k are written as unpadded URL-safe base64, so a 16-byte value becomes 22
            // characters.
            sb.append("{\"kty\":\"oct\",\"kid\":\"");
            sb.append(encodeBase64Url(kid));
            sb.append("\",\"k\":\"");
            sb.append(encodeBase64Url(keyBody));
            sb.append("\"}");
            iterationIdx2++;
        }
        sb.append("],\"type\":\"temporary\"}");
        String str2 = sb.toString();
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
        // With an empty list the bytes hold {"keys":[],"type":"temporary"} and the UUID list is
        // empty.
        byte[] bytes2 = str2.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
        return new ParsedClearKeyDrm(keyUuids, bytes2, null);
    }

    // Decodes a URL-safe base64 string; only a 16-byte result is accepted.
    public static final byte[] decodeBase64(String str) {
        int decodedLength;
        // Whitespace around the value is dropped before any length math, so a value with a
        // trailing newline still decodes.
        String str2 = StringsKt.trim(str).toString();
        int n = str2.length();
        if (n == 0) {
            return null;
        }
        int end = n;
        int trimNum = 0;
        // Counts trailing '=' chars; end becomes the length of the data part that the rest of the
        // method decodes.
        while (end > 0 && str2.charAt(end - 1) == '=') {
            end--;
            trimNum++;
        }
        // At most two '=' are allowed, and padding is only accepted when the full padded length is
        // a multiple of 4; unpadded input may have any length.
        if (trimNum > 2) {
            return null;
        }
        if (trimNum > 0 && str2.length() % 4 != 0) {
            return null;
        }
        // A remainder of 1 leaves a lone 6-bit char that cannot form a byte, so it yields null.
        int remainder = end % 4;
        if (remainder != 1) {
            // Each full 4-char group gives 3 bytes, and 2 or 3 leftover chars give 1 or 2 more;
            // e.g. 22 chars give 5 groups, so 15 bytes plus 1, which is 16.
            int outValueLength = (end / 4) * 3;
            switch (remainder) {
                case 0:
                    decodedLength = outValueLength + 0;
                    break;
                case 1:
                default:
                    return null;
                case 2:
                    decodedLength = outValueLength + 1;
                    break;
                case 3:
                    decodedLength = outValueLength + 2;
                    break;
            }
            // Only a 16-byte result is built; 24 unpadded chars count as 18 bytes, so they yield
            // null.
            if (decodedLength != 16) {
                return null;
            }
            byte[] ret = new byte[16];
            int offset = 0;
            int index = 0;
            // Decodes whole groups into ret; any char outside the alphabet, including an '=' left
            // in the middle, makes the result null.
            for (; index + 4 <= end; index += 4) {
                int v0 = decodeBase64Char(str2.charAt(index));
                int v1 = decodeBase64Char(str2.charAt(index + 1));
                int v2 = decodeBase64Char(str2.charAt(index + 2));
                int v3 = decodeBase64Char(str2.charAt(index + 3));
                if (v0 < 0 || v1 < 0 || v2 < 0 || v3 < 0) {
                    return null;
                }
                // Packs four 6-bit values into 24 bits and splits them into three bytes, high byte
                // first.
                int bits = (v0 << 18) | (v1 << 12) | (v2 << 6) | v3;
                ret[offset] = (byte) (bits >>> 16);
                ret[offset + 1] = (byte) (bits >>> 8);
                ret[offset + 2] = (byte) bits;
                offset += 3;
            }
            switch (remainder) {
                case 0:
                    return ret;
                case 2:
                    // Two leftover chars carry 12 bits; the top 8 become the last byte and the low
                    // 4 bits of the second char are dropped.
                    int v02 = decodeBase64Char(str2.charAt(index));
                    int v12 = decodeBase64Char(str2.charAt(index + 1));
                    if (v02 >= 0 && v12 >= 0) {
                        ret[offset] = (byte) ((v02 << 2) | (v12 >>> 4));
                        return ret;
                    }
                    return null;
                case 3:
                    // Three leftover chars carry 18 bits, written as two bytes; the low 2 bits of
                    // the third char are dropped.
                    int v03 = decodeBase64Char(str2.charAt(index));
                    int v13 = decodeBase64Char(str2.charAt(index + 1));
                    int v22 = decodeBase64Char(str2.charAt(index + 2));
                    if (v03 >= 0 && v13 >= 0 && v22 >= 0) {
                        ret[offset] = (byte) ((v03 << 2) | (v13 >>> 4));
                        ret[offset + 1] = (byte) ((v22 >>> 2) | ((v13 & 15) << 4));
                        return ret;
                    }
                    return null;
                default:
                    return ret;
            }
        }
        // Reached only when remainder is 1.
        return null;
    }

    public static final int decodeBase64Char(char c) {
        // Chars of 128 and above lie outside the table and count as invalid; a char is never
        // negative, so one bound check is enough.
        return c < decodeTable.length ? decodeTable[c] : -1;
    }

    /**
     * Emits no '=' padding, so output length is ceil(4n/3); the capacity (n*4+2)/3 equals that,
     * e.g. 22 for 16 bytes and 2 for 1 byte.
     */
    public static final String encodeBase64Url(byte[] bArr) {
        StringBuilder out = new StringBuilder((bArr.length * 4 + 2) / 3);
        int i = 0;
        while (i < bArr.length) {
            int b0 = bArr[i] & 255;
            // The flags tell whether the group has a second and third byte; missing bytes read as
            // 0 so the shifts below still work.
            boolean hasMiddle = i + 1 < bArr.length;
            boolean hasLast = i + 2 < bArr.length;
            int b1 = hasMiddle ? bArr[i + 1] & 255 : 0;
            int b2 = hasLast ? bArr[i + 2] & 255 : 0;
            // The first two chars are always written, the third and fourth only when the matching
            // byte exists; a lone 0xFF gives 63 then 48, i.e. "_w".
            out.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(b0 >>> 2));
            out.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(((b0 & 3) << 4) | (b1 >>> 4)));
            if (hasMiddle) {
                out.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(((b1 & 15) << 2) | (b2 >>> 6)));
            }
            if (hasLast) {
                out.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(b2 & 63));
            }
            i += 3;
        }
        String string = out.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    // Accepts 32 hex digits, or a dashed 36-character UUID.
    public static final byte[] parseUuidHex(String str) {
        // Trimmed first, so surrounding whitespace does not affect the length checks.
        String hex = StringsKt.trim(str).toString();
        // 32 chars are taken as plain hex; 36 chars need dashes exactly at 8, 13, 18 and 23, as in
        // 8-4-4-4-12 UUID text; any other length returns null.
        if (hex.length() == 32) {
        } else if (hex.length() != 36 || hex.charAt(8) != '-' || hex.charAt(13) != '-' || hex.charAt(18) != '-' || hex.charAt(23) != '-') {
            return null;
        } else {
            // replace removes every '-' in the string, not only the four that were checked.
            hex = StringsKt.replace(hex, "-", "", false);
        }
        byte[] result = new byte[16];
        // This is where extra dashes fail: 36 chars with five dashes leave 31.
        if (hex.length() != 32) {
            return null;
        }
        // Each byte comes from two hex chars, high nibble first, so "0aff..." gives bytes 0x0a and
        // 0xff; any non-hex char returns null.
        for (int i = 0; i < 16; i++) {
            int hi = hexDigitValue(hex.charAt(i * 2));
            int lo = hexDigitValue(hex.charAt((i * 2) + 1));
            if (hi < 0 || lo < 0) {
                return null;
            }
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    /**
     * ':', 'g' and 'G' are the chars just after '9', 'f' and 'F', so each range ends there; 'W' is
     * 'a' minus 10 and '7' is 'A' minus 10, so both 'c' and 'C' give 12.
     */
    public static final int hexDigitValue(char c) {
        if ('0' <= c && c < ':') {
            return c - '0';
        }
        if ('a' <= c && c < 'g') {
            return c - 'W';
        }
        if ('A' <= c && c < 'G') {
            return c - '7';
        }
        return -1;
    }

    /**
     * Returns null unless obj is a Map; each of scheme, licenseKey and manifestType is kept only
     * as a String that is non-empty after trimming, and becomes null otherwise.
     */
    public static final StreamDrm parseDrmConfiguration(Object obj) {
        Map source = obj instanceof Map ? (Map) obj : null;
        if (source == null) {
            return null;
        }
        Object rawScheme = source.get("scheme");
        String str = rawScheme instanceof String ? (String) rawScheme : null;
        String scheme;
        if (str == null || (scheme = StringsKt.trim(str).toString()) == null || scheme.length() <= 0) {
            scheme = null;
        }
        Object rawLicenseKey = source.get("licenseKey");
        String str2 = rawLicenseKey instanceof String ? (String) rawLicenseKey : null;
        String licenseKey;
        if (str2 == null || (licenseKey = StringsKt.trim(str2).toString()) == null || licenseKey.length() <= 0) {
            licenseKey = null;
        }
        Object rawManifestType = source.get("manifestType");
        String str3 = rawManifestType instanceof String ? (String) rawManifestType : null;
        String manifestType;
        if (str3 == null || (manifestType = StringsKt.trim(str3).toString()) == null || manifestType.length() <= 0) {
            manifestType = null;
        }
        StreamDrm streamDrm = new StreamDrm(scheme, licenseKey, manifestType);
        // A StreamDrm comes back only if at least one of the three values survived; a map with
        // only scheme set to " " yields null.
        return (scheme != null && !StringsKt.isBlank(scheme))
                        || (licenseKey != null && !StringsKt.isBlank(licenseKey))
                        || (manifestType != null && !StringsKt.isBlank(manifestType))
                ? streamDrm
                : null;
    }

    /**
     * The stated manifest type is checked first: "mpd" in any case and with spaces around it gives
     * true without looking at the URL.
     */
    public static final boolean isDashSource(String str, StreamDrm streamDrm) {
        // A null url throws here, naming the parameter url.
        Intrinsics.checkNotNullParameter(str, "url");
        if (streamDrm != null) {
            String str2 = streamDrm.manifestType;
            if (str2 != null) {
                String type = StringsKt.trim(str2).toString();
                if (type.equalsIgnoreCase("mpd")) {
                    return true;
                }
            }
        }
        String trimmed = StringsKt.trim(str).toString();
        // substringBefore returns the whole string when the char is absent, so a URL without query
        // or fragment is checked as is.
        String withoutQuery = StringsKt.substringBefore(trimmed, '?', trimmed);
        String withoutFragment = StringsKt.substringBefore(withoutQuery, '#', withoutQuery);
        Locale root = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(root, "ROOT");
        // Locale.ROOT makes the lowercasing independent of the device locale; e.g.
        // "Video.MPD?token=1#t" becomes "video.mpd" and matches.
        String lowerCase = withoutFragment.toLowerCase(root);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase.endsWith(".mpd");
    }

    /**
     * An "hls" manifest type in any case gives false; otherwise the URL path is cut and lowercased
     * as in isDashSource.
     */
    public static final boolean isProgressiveSource(String str, StreamDrm streamDrm) {
        if (streamDrm != null) {
            String str2 = streamDrm.manifestType;
            if (str2 != null) {
                String type = StringsKt.trim(str2).toString();
                if (type.equalsIgnoreCase("hls")) {
                    return false;
                }
            }
        }
        String trimmed = StringsKt.trim(str).toString();
        String withoutQuery = StringsKt.substringBefore(trimmed, '?', trimmed);
        String withoutFragment = StringsKt.substringBefore(withoutQuery, '#', withoutQuery);
        Locale root = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(root, "ROOT");
        String lowerCase = withoutFragment.toLowerCase(root);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // A .m3u8 path and a DASH source are never progressive, so "video.mp4" with no drm gives
        // true and "video.mpd" gives false.
        return !lowerCase.endsWith(".m3u8") && !isDashSource(str, streamDrm);
    }
}
