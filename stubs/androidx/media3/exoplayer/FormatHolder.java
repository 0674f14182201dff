/* Stand-in for Media3 FormatHolder (called members only). */
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public final class FormatHolder {
    public Format format;

    public void clear() {
        format = null;
    }
}
