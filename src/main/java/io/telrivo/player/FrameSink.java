/*
 * Declares four operations: a format support check, flush, queueing a timed byte buffer, and
 * release.
 */
package io.telrivo.player;

import androidx.media3.common.Format;

public interface FrameSink {
    boolean supportsFormat(Format format);

    void flush();

    void queueBuffer(byte[] data, long timeUs, int flags, kotlin.jvm.functions.Function1 onPcm);

    void release();
}
