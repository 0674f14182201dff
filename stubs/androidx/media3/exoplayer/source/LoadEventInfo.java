/* Stand-in for Media3 LoadEventInfo (called members only). */
package androidx.media3.exoplayer.source;

import android.net.Uri;
import androidx.media3.datasource.DataSpec;

/** One load: the spec asked for and the uri read from, after any redirects. */
public final class LoadEventInfo {
    public final DataSpec dataSpec;
    public final Uri uri;

    public LoadEventInfo(DataSpec dataSpec, Uri uri) {
        this.dataSpec = dataSpec;
        this.uri = uri;
    }
}
