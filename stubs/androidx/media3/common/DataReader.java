/* Stand-in for Media3 DataReader (called members only). */
package androidx.media3.common;

import java.io.IOException;

/** Source of bytes read in order. */
public interface DataReader {
    /** Reads up to length bytes into buffer; returns the count read, or -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
