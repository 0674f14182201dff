/* Stand-in for Media3 DefaultExtractorInput (called members only). */
package androidx.media3.extractor;

import androidx.media3.common.DataReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/** ExtractorInput over a DataReader that starts at a given byte position; peeked bytes are kept for later reads. */
public final class DefaultExtractorInput implements ExtractorInput {
    private final DataReader reader;
    private final long length;
    private long position;
    private byte[] peekBuffer = new byte[0];
    /** Bytes held in peekBuffer that were read from the reader but not yet consumed. */
    private int peekLength;
    /** Offset within peekBuffer of the peek position. */
    private int peekOffset;

    public DefaultExtractorInput(DataReader reader, long position, long length) {
        this.reader = reader;
        this.position = position;
        this.length = length;
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int fromPeek = Math.min(peekLength, len);
        if (fromPeek > 0) {
            System.arraycopy(peekBuffer, 0, buffer, offset, fromPeek);
            consumePeek(fromPeek);
            position += fromPeek;
            return fromPeek;
        }
        // This stub never checks for thread interruption before reading upstream, here or in
        // peekFully; the library throws InterruptedIOException when the loading thread has been
        // interrupted.
        int n = reader.read(buffer, offset, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public void readFully(byte[] target, int offset, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = read(target, offset + done, len - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }

    @Override
    public int skip(int len) throws IOException {
        byte[] scratch = new byte[Math.min(len, 4096)];
        int n = read(scratch, 0, scratch.length);
        return n;
    }

    @Override
    public void peekFully(byte[] target, int offset, int len) throws IOException {
        int needed = peekOffset + len;
        if (peekBuffer.length < needed) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(needed, peekBuffer.length * 2));
        }
        while (peekLength < needed) {
            int n = reader.read(peekBuffer, peekLength, needed - peekLength);
            if (n < 0) {
                throw new EOFException();
            }
            peekLength += n;
        }
        System.arraycopy(peekBuffer, peekOffset, target, offset, len);
        peekOffset += len;
    }

    @Override
    public void resetPeekPosition() {
        peekOffset = 0;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getPeekPosition() {
        return position + peekOffset;
    }

    @Override
    public long getLength() {
        return length;
    }

    private void consumePeek(int count) {
        System.arraycopy(peekBuffer, count, peekBuffer, 0, peekLength - count);
        peekLength -= count;
        peekOffset = Math.max(0, peekOffset - count);
    }
}
