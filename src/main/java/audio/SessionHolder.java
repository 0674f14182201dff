/*
 * An audio renderer's event target: the handler that events are posted on and the listener that
 * receives them there. Either may be null, and then nothing is reported.
 */
package audio;

import android.os.Handler;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class SessionHolder {
    public final Handler handler;
    public final AudioRendererEventListener listener;

    public SessionHolder(Handler handler, AudioRendererEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
