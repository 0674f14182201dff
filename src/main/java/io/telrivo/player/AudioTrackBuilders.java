/*
 * Static helper that hands a Context to an AudioTrack.Builder through its setContext call.
 */
package io.telrivo.player;

import android.content.Context;
import android.media.AudioTrack;

public abstract class AudioTrackBuilders {
    public static void setContext(AudioTrack.Builder Builder, Context context) {
        Builder.setContext(context);
    }
}
