/*
 * An IOException subclass whose only addition is a constructor taking a message.
 */
package io.telrivo.player;

import java.io.IOException;

public final class ReadException extends IOException {
    public ReadException(String message) {
        super(message);
    }
}
