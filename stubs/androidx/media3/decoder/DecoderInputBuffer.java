/* Stand-in for Media3 DecoderInputBuffer (called members only). */
package androidx.media3.decoder;

import androidx.media3.common.C;
import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    public final int bufferReplacementMode;
    public ByteBuffer data;
    public long timeUs;
    public int flags;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    public final boolean isEndOfStream() {
        return (flags & C.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /** Makes data able to take size more bytes, keeping what it already holds. */
    public void ensureSpaceForWrite(int size) {
        if (data == null) {
            data = ByteBuffer.allocate(size);
            return;
        }
        if (data.remaining() >= size) return;
        // This stub grows the buffer in any replacement mode, unlike Media3, which throws
        // InsufficientCapacityException when the mode is BUFFER_REPLACEMENT_MODE_DISABLED.
        ByteBuffer grown = ByteBuffer.allocate(data.position() + size);
        data.flip();
        grown.put(data);
        data = grown;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void flip() {
        if (data != null) data.flip();
    }

    public void clear() {
        flags = 0;
        timeUs = 0;
        if (data != null) data.clear();
    }
}
