/* Stand-in for Media3 audio.AudioProcessor (called members only). */
package androidx.media3.common.audio;

public interface AudioProcessor {
    /** An empty buffer, returned when there is no output. */
    java.nio.ByteBuffer EMPTY_BUFFER = java.nio.ByteBuffer.allocateDirect(0).order(java.nio.ByteOrder.nativeOrder());

    /** Rate, channel count and PCM encoding of a stream; -1 (no value) fields mean not set. */
    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        public final int bytesPerFrame;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            int bytesPerSample;
            switch (encoding) {
                case 3: bytesPerSample = 1; break;          // 8-bit
                case 2: case 0x10000000: bytesPerSample = 2; break; // 16-bit (LE, BE)
                case 0x20000000: case 0x50000000: bytesPerSample = 3; break; // 24-bit (LE, BE)
                case 4: case 0x30000000: case 0x60000000: bytesPerSample = 4; break; // float, 32-bit
                default: bytesPerSample = -1;
            }
            this.bytesPerFrame = bytesPerSample > 0 && channelCount > 0 ? bytesPerSample * channelCount : -1;
        }

        @Override
        public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + "]";
        }
    }

    /** Describes the stream a flush starts: the position, in microseconds, of its first sample. */
    final class StreamMetadata {
        public static final StreamMetadata DEFAULT = new StreamMetadata(0L);

        public final long positionOffsetUs;

        public StreamMetadata(long positionOffsetUs) {
            this.positionOffsetUs = positionOffsetUs;
        }
    }
}
