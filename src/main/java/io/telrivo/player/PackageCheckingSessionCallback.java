/*
 * Wraps a MediaSession.Callback so that every overridden callback first calls shouldDrop with a
 * short label for the log, and forwards to the delegate only when the current controller reports a
 * non-empty package name. The play and prepare variants share the labels "play" and "prepare", and
 * the three skip callbacks share "skip", so the log line alone does not tell them apart. Callbacks
 * not overridden here fall to MediaSession.Callback's own handling rather than to the delegate.
 */
package io.telrivo.player;

import android.content.Intent;
import android.media.Rating;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

// Drops session commands from callers without a package name before forwarding them.
public final class PackageCheckingSessionCallback extends MediaSession.Callback {
    /**
     * Receives every call that passes the check; the constructor accepts it as an a3.n_2.
     */
    public final MediaSession.Callback delegate;
    /**
     * Queried on each callback for the controller that sent it.
     */
    public final MediaSession session;

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Nothing is checked at construction; the check runs anew on every call.
     */
    public PackageCheckingSessionCallback(MediaSession session, a3.n_2 delegate) {
        super();
        this.session = session;
        this.delegate = delegate;
    }

    /**
     * Returns true to drop. A throw from the controller lookup goes to b_2.y, and a j5.c_2 result
     * counts as no name, as do null and an empty string; each of these logs a warning.
     */
    public final boolean shouldDrop(String event) {
        Object result;
        try {
            result = this.session.getCurrentControllerInfo().getPackageName();
        } catch (Throwable error) {
            result = android.support.v4.media.session.b_2.y(error);
        }

        String packageName = (String) (result instanceof j5.c_2 ? null : result);
        if (packageName != null && packageName.length() != 0) {
            return false;
        } else {
            Log.w("ExoVideoView", "[SESSION] dropped " + event + " from a caller with no package name");
            return true;
        }
    }

    @Override
    public final void onCommand(String command, Bundle extras, ResultReceiver cb) {
        // A dropped command never reaches cb, so no result is sent to it from here.
        if (this.shouldDrop("command")) {
            return;
        }

        this.delegate.onCommand(command, extras, cb);
    }

    @Override
    public final void onCustomAction(String action, Bundle extras) {
        if (this.shouldDrop("custom action")) {
            return;
        }

        this.delegate.onCustomAction(action, extras);
    }

    @Override
    public final void onFastForward() {
        if (this.shouldDrop("fast forward")) {
            return;
        }

        this.delegate.onFastForward();
    }

    @Override
    public final boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        // Returning true marks the dropped button event as handled, so the platform takes no
        // further action on it.
        if (this.shouldDrop("media button")) {
            return true;
        } else {
            // If the delegate does not handle the event, the default handling runs, which maps the
            // key to this object's own play, pause and similar callbacks, so those pass through
            // shouldDrop again.
            return this.delegate.onMediaButtonEvent(mediaButtonIntent) || super.onMediaButtonEvent(mediaButtonIntent);
        }
    }

    @Override
    public final void onPause() {
        if (this.shouldDrop("pause")) {
            return;
        }

        this.delegate.onPause();
    }

    @Override
    public final void onPlay() {
        if (this.shouldDrop("play")) {
            return;
        }

        this.delegate.onPlay();
    }

    @Override
    public final void onPlayFromMediaId(String mediaId, Bundle extras) {
        if (this.shouldDrop("play")) {
            return;
        }

        this.delegate.onPlayFromMediaId(mediaId, extras);
    }

    @Override
    public final void onPlayFromSearch(String query, Bundle extras) {
        if (this.shouldDrop("play")) {
            return;
        }

        this.delegate.onPlayFromSearch(query, extras);
    }

    @Override
    public final void onPlayFromUri(Uri uri, Bundle extras) {
        if (this.shouldDrop("play")) {
            return;
        }

        this.delegate.onPlayFromUri(uri, extras);
    }

    @Override
    public final void onPrepare() {
        if (this.shouldDrop("prepare")) {
            return;
        }

        this.delegate.onPrepare();
    }

    @Override
    public final void onPrepareFromMediaId(String mediaId, Bundle extras) {
        if (this.shouldDrop("prepare")) {
            return;
        }

        this.delegate.onPrepareFromMediaId(mediaId, extras);
    }

    @Override
    public final void onPrepareFromSearch(String query, Bundle extras) {
        if (this.shouldDrop("prepare")) {
            return;
        }

        this.delegate.onPrepareFromSearch(query, extras);
    }

    @Override
    public final void onPrepareFromUri(Uri uri, Bundle extras) {
        if (this.shouldDrop("prepare")) {
            return;
        }

        this.delegate.onPrepareFromUri(uri, extras);
    }

    @Override
    public final void onRewind() {
        if (this.shouldDrop("rewind")) {
            return;
        }

        this.delegate.onRewind();
    }

    @Override
    public final void onSeekTo(long pos) {
        if (this.shouldDrop("seek")) {
            return;
        }

        this.delegate.onSeekTo(pos);
    }

    @Override
    public final void onSetPlaybackSpeed(float speed) {
        if (this.shouldDrop("speed")) {
            return;
        }

        this.delegate.onSetPlaybackSpeed(speed);
    }

    @Override
    public final void onSetRating(Rating rating) {
        if (this.shouldDrop("rating")) {
            return;
        }

        this.delegate.onSetRating(rating);
    }

    @Override
    public final void onSkipToNext() {
        if (this.shouldDrop("skip")) {
            return;
        }

        this.delegate.onSkipToNext();
    }

    @Override
    public final void onSkipToPrevious() {
        if (this.shouldDrop("skip")) {
            return;
        }

        this.delegate.onSkipToPrevious();
    }

    @Override
    public final void onSkipToQueueItem(long id) {
        if (this.shouldDrop("skip")) {
            return;
        }

        this.delegate.onSkipToQueueItem(id);
    }

    @Override
    public final void onStop() {
        if (this.shouldDrop("stop")) {
            return;
        }

        this.delegate.onStop();
    }
}
