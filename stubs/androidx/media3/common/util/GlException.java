/*
 * Stand-in for Media3's GlException (library not available here): an OpenGL or EGL failure with
 * a message. Unchecked here so that callers which do not declare it still compile.
 */
package androidx.media3.common.util;

public final class GlException extends RuntimeException {
    public GlException(String message) {
        super(message);
    }
}
