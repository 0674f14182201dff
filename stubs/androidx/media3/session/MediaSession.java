/* Stand-in for Media3 MediaSession (called members only). */
package androidx.media3.session;

import android.content.Context;
import androidx.media3.common.Player;
import java.util.HashSet;
import java.util.Set;

public class MediaSession {
    /** Ids of sessions built and not yet released; an id is unique within the process. */
    private static final Set<String> liveIds = new HashSet<>();

    private final Context context;
    private final Player player;
    private final String id;
    private boolean released;

    private MediaSession(Context context, Player player, String id) {
        this.context = context;
        this.player = player;
        this.id = id;
    }

    public final String getId() {
        return id;
    }

    public final Player getPlayer() {
        return player;
    }

    /** Frees the id; the player is left to its owner. */
    public final void release() {
        synchronized (liveIds) {
            if (!released) {
                released = true;
                liveIds.remove(id);
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private final Player player;
        private String id = "";

        public Builder(Context context, Player player) {
            this.context = context;
            this.player = player;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        /** Throws IllegalStateException when a live session already uses the id. */
        public MediaSession build() {
            synchronized (liveIds) {
                if (!liveIds.add(id)) {
                    throw new IllegalStateException("Session ID must be unique. ID=" + id);
                }
            }
            return new MediaSession(context, player, id);
        }
    }
}
