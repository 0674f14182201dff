/* Stand-in for Media3 preload configuration (called members only). */
package androidx.media3.exoplayer;

import androidx.media3.common.C;

public final class PreloadConfiguration {
    /** No preloading of later items. */
    public static final PreloadConfiguration DEFAULT = new PreloadConfiguration(C.TIME_UNSET);

    public final long targetPreloadDurationUs;

    public PreloadConfiguration(long targetPreloadDurationUs) {
        this.targetPreloadDurationUs = targetPreloadDurationUs;
    }
}
