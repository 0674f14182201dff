/*
 * An IOException that carries only a text message.
 */
package io.telrivo.player;

import java.io.IOException;

public final class PlaybackException extends IOException {
    public PlaybackException(String message) { super(message); }
}
