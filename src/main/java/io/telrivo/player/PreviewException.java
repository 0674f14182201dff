/*
 * An IOException that carries only a message; PreviewDataSource throws it to refuse opens and
 * reads.
 */
package io.telrivo.player;

import java.io.IOException;

/** Thrown by the budget-guarded data source; ends the preview. */
public final class PreviewException extends IOException {
    public PreviewException(String msg) { super(msg); }
}
