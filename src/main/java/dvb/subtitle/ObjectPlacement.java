/*
 * Immutable record of one placement: every field is final, and the constructor stores its
 * arguments as given, with no checks or copies.
 */
package dvb.subtitle;

// Where one object is shown on the page: its window, position and optional crop rectangle.
public final class ObjectPlacement {
    /**
     * The object and its window are named by int ids, not held as references.
     */
    public final int objectId;
    public final int windowId;
    public final int x;
    public final int y;
    /**
     * The constructor stores the four crop values whatever this flag says.
     */
    public final boolean hasCrop;
    public final int cropX;
    public final int cropY;
    public final int cropWidth;
    public final int cropHeight;

    public ObjectPlacement(int objectId, int windowId, int x, int y,
                           boolean hasCrop, int cropX, int cropY, int cropWidth, int cropHeight) {
        this.objectId = objectId;
        this.windowId = windowId;
        this.x = x;
        this.y = y;
        this.hasCrop = hasCrop;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }
}
