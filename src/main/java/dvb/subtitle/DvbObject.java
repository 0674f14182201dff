package dvb.subtitle;

import androidx.media3.common.util.ParsableByteArray;

public final class DvbObject {
    public final int width;
    public final int height;
    public final ParsableByteArray buffer;
    public boolean complete;
    // Decoded palette indices, kept until released. pixelsIncomplete is set when
    // the decode left part of the object unfilled.
    public byte[] pixels;
    public boolean pixelsIncomplete;
    // Taken from the state's counter when the object is created or its data changes
    // after decoding, so cached cues for the old data no longer match.
    public long version;

    public DvbObject(int width, int height, int segSize, long version) {
        this.width = width;
        this.height = height;
        this.buffer = new ParsableByteArray(segSize);
        this.buffer.setPosition(0);
        this.version = version;
    }
}
