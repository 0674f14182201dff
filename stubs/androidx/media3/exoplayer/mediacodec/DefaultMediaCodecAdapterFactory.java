/* Stand-in for Media3 DefaultMediaCodecAdapterFactory (called members only): the adapter factory a codec
 * renderer is given by default; it keeps the context it was made with. */
package androidx.media3.exoplayer.mediacodec;

import android.content.Context;

public final class DefaultMediaCodecAdapterFactory implements MediaCodecAdapter.Factory {
    private final Context context;

    public DefaultMediaCodecAdapterFactory(Context context) {
        this.context = context;
    }
}
