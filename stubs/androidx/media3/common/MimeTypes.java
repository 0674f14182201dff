/* Stand-in for Media3 MimeTypes (called members only). */
package androidx.media3.common;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {}

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * Only lowercases here; Media3 also rewrites some alias types to their standard names.
     */
    public static String normalizeMimeType(String mimeType) {
        return mimeType == null ? null : mimeType.toLowerCase(Locale.ROOT);
    }

    public static boolean isText(String mimeType) {
        return mimeType != null && (mimeType.startsWith("text/") || mimeType.equals("application/x-media3-cues")
                || mimeType.equals("application/pgs") || mimeType.equals("application/x-subrip")
                || mimeType.equals("application/ttml+xml") || mimeType.equals("application/cea-608")
                || mimeType.equals("application/cea-708") || mimeType.equals("application/x-mp4-vtt")
                || mimeType.equals("application/x-quicktime-tx3g") || mimeType.equals("application/dvbsubs")
                || mimeType.equals("application/vobsub") || mimeType.equals("application/x-rawcc"));
    }
}
