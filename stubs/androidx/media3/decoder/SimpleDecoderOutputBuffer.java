/* Stand-in for Media3 SimpleDecoderOutputBuffer (called members only). */
package androidx.media3.decoder;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

public class SimpleDecoderOutputBuffer {
    private final Consumer<SimpleDecoderOutputBuffer> owner;
    public ByteBuffer data;
    public long timeUs;
    public boolean shouldBeSkipped;

    public SimpleDecoderOutputBuffer(Consumer<SimpleDecoderOutputBuffer> owner) {
        this.owner = owner;
    }

    /** Sizes data for at least size bytes, reusing the current buffer when it is big enough. */
    public ByteBuffer init(long timeUs, int size) {
        this.timeUs = timeUs;
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size);
        }
        data.clear();
        data.limit(size);
        return data;
    }

    public void clear() {
        shouldBeSkipped = false;
        timeUs = 0;
        if (data != null) data.clear();
    }

    /** Hands the buffer back to the decoder that produced it. */
    public void release() {
        owner.accept(this);
    }
}
