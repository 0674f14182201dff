/* Stand-in for Media3 MimeTypes (called members only). */
package androidx.media3.common;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {}

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static String normalizeMimeType(String mimeType) {
        return mimeType == null ? null : mimeType.toLowerCase(Locale.ROOT);
    }
}
