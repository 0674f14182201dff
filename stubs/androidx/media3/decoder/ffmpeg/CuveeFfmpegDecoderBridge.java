/*
 * Stand-in for the FFmpeg decoder extension's bridge (native library "ffmpegJNI"). The library is
 * absent here: loading it fails with UnsatisfiedLinkError, so supportsFormat answers false and the
 * caller's own no-decoder path runs.
 */
package androidx.media3.decoder.ffmpeg;

public final class CuveeFfmpegDecoderBridge {
    private static Boolean available;

    private CuveeFfmpegDecoderBridge() {}

    public static synchronized boolean isAvailable() {
        if (available == null) {
            try {
                System.loadLibrary("ffmpegJNI");
                available = true;
            } catch (UnsatisfiedLinkError e) {
                available = false;
            }
        }
        return available;
    }

    public static boolean supportsFormat(String mimeType) {
        return isAvailable() && ffmpegHasDecoder(mimeType);
    }

    private static native boolean ffmpegHasDecoder(String mimeType);

    /**
     * Opens a decoding session for the format. Needs the native library: without it this throws
     * UnsatisfiedLinkError (callers ask supportsFormat first, which answers false then).
     */
    public static Session open(androidx.media3.common.Format format, int numInputBuffers, int numOutputBuffers,
                               int initialInputBufferSize, boolean outputFloat) {
        if (!isAvailable()) throw new UnsatisfiedLinkError("ffmpegJNI not loaded");
        byte[] extraData = format.initializationData.isEmpty() ? null : format.initializationData.get(0);
        long context = ffmpegOpen(format.sampleMimeType, extraData, outputFloat, format.sampleRate, format.channelCount);
        if (context == 0) throw new IllegalStateException("ffmpeg open failed for " + format.sampleMimeType);
        return new Session(context, numInputBuffers, numOutputBuffers, initialInputBufferSize, outputFloat);
    }

    private static native long ffmpegOpen(String mimeType, byte[] extraData, boolean outputFloat, int sampleRate, int channelCount);
    private static native int ffmpegDecode(long context, java.nio.ByteBuffer input, int inputSize, java.nio.ByteBuffer output, int outputSize);
    private static native int ffmpegChannelCount(long context);
    private static native int ffmpegSampleRate(long context);
    private static native void ffmpegFlush(long context);
    private static native void ffmpegClose(long context);

    /**
     * A synchronous session: a queued input buffer is decoded at once into a free output buffer,
     * which waits in the output queue until dequeued; released buffers go back to their pools.
     */
    public static final class Session {
        private static final int OUTPUT_BUFFER_SIZE = 32 * 1024;
        private long context;
        private final boolean outputFloat;
        private final java.util.ArrayDeque<androidx.media3.decoder.DecoderInputBuffer> freeInputs = new java.util.ArrayDeque<>();
        private final java.util.ArrayDeque<androidx.media3.decoder.SimpleDecoderOutputBuffer> freeOutputs = new java.util.ArrayDeque<>();
        private final java.util.ArrayDeque<androidx.media3.decoder.SimpleDecoderOutputBuffer> readyOutputs = new java.util.ArrayDeque<>();

        private Session(long context, int numInputBuffers, int numOutputBuffers, int initialInputBufferSize, boolean outputFloat) {
            this.context = context;
            this.outputFloat = outputFloat;
            for (int i = 0; i < numInputBuffers; i++) {
                androidx.media3.decoder.DecoderInputBuffer in = new androidx.media3.decoder.DecoderInputBuffer(
                        androidx.media3.decoder.DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);
                in.ensureSpaceForWrite(initialInputBufferSize);
                freeInputs.add(in);
            }
            for (int i = 0; i < numOutputBuffers; i++) {
                freeOutputs.add(new androidx.media3.decoder.SimpleDecoderOutputBuffer(this::releaseOutputBuffer));
            }
        }

        public synchronized androidx.media3.decoder.DecoderInputBuffer dequeueInputBuffer() {
            return freeInputs.poll();
        }

        public synchronized void queueInputBuffer(androidx.media3.decoder.DecoderInputBuffer input) {
            androidx.media3.decoder.SimpleDecoderOutputBuffer out = freeOutputs.poll();
            if (out == null || context == 0 || input.data == null) {
                // No room for output: the packet is dropped.
                if (out != null) freeOutputs.add(out);
                input.clear();
                freeInputs.add(input);
                return;
            }
            java.nio.ByteBuffer target = out.init(input.timeUs, OUTPUT_BUFFER_SIZE);
            int written = ffmpegDecode(context, input.data, input.data.limit(), target, OUTPUT_BUFFER_SIZE);
            if (written < 0) {
                out.shouldBeSkipped = true;
                written = 0;
            }
            target.position(0);
            target.limit(written);
            readyOutputs.add(out);
            input.clear();
            freeInputs.add(input);
        }

        public synchronized androidx.media3.decoder.SimpleDecoderOutputBuffer dequeueOutputBuffer() {
            return readyOutputs.poll();
        }

        private synchronized void releaseOutputBuffer(androidx.media3.decoder.SimpleDecoderOutputBuffer out) {
            out.clear();
            freeOutputs.add(out);
        }

        public synchronized int getSampleRate() {
            return context == 0 ? 0 : ffmpegSampleRate(context);
        }

        public synchronized int getChannelCount() {
            return context == 0 ? 0 : ffmpegChannelCount(context);
        }

        /** PCM encoding of the output: float (4) or 16-bit (2). */
        public int getEncoding() {
            return outputFloat ? 4 : 2;
        }

        public synchronized void flush() {
            while (!readyOutputs.isEmpty()) releaseOutputBuffer(readyOutputs.poll());
            if (context != 0) ffmpegFlush(context);
        }

        public synchronized void release() {
            readyOutputs.clear();
            if (context != 0) {
                ffmpegClose(context);
                context = 0;
            }
        }
    }
}
