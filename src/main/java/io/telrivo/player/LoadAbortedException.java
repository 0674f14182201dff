/*
 * An IOException that carries only a text message.
 */
package io.telrivo.player;

import java.io.IOException;

public final class LoadAbortedException extends IOException {
    public LoadAbortedException(String message) { super(message); }
}
