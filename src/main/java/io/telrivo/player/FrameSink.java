/*
 * Declares four operations: a format support check, flush, queueing a timed byte buffer, and
 * release.
 */
package io.telrivo.player;

import m0.AudioFormat;

public interface FrameSink {
    boolean supportsFormat(AudioFormat format);

    void flush();

    void queueBuffer(byte[] data, long timeUs, int size, BypassFrameHandler auxEffect);

    void release();
}
