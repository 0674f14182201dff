/*
 * Exception that carries a string code; both code and message must be non-null when it is
 * constructed.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

public final class CodedException extends n0.j_2 {

    public final String code;

    public CodedException(String code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
    }
}
