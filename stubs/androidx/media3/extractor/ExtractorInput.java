/* Stand-in for Media3 ExtractorInput (called members only). */
package androidx.media3.extractor;

import androidx.media3.common.DataReader;
import java.io.IOException;

/** Input an extractor reads from, with a peek position that runs ahead of the read position. */
public interface ExtractorInput extends DataReader {
    void readFully(byte[] target, int offset, int length) throws IOException;

    void peekFully(byte[] target, int offset, int length) throws IOException;

    int skip(int length) throws IOException;

    void resetPeekPosition();

    long getPosition();

    long getPeekPosition();

    long getLength();
}
