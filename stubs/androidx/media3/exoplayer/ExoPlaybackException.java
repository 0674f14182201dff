/* Stand-in for Media3 ExoPlaybackException (called members only). */
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;
    /** Format the failing renderer was handling; null unless type is TYPE_RENDERER. */
    public final Format rendererFormat;

    public ExoPlaybackException(int type, Throwable cause, int errorCode, Format rendererFormat) {
        super(cause != null ? cause.getMessage() : null, cause, errorCode);
        this.type = type;
        this.rendererFormat = rendererFormat;
    }

    public static ExoPlaybackException createForSource(java.io.IOException cause, int errorCode) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, errorCode, null);
    }
}
