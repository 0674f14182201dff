package dvb.subtitle;

import androidx.media3.common.text.Cue;

// A bitmap cue built for one placement, with the object, palette and geometry it was built from,
// so buildCues can reuse it while all of them stay the same.
public final class RenderedCue {
    public final int objectId;
    public final long objectVersion;
    public final int paletteId;
    public final long paletteVersion;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int cropX;
    public final int cropY;
    public final int displayWidth;
    public final int displayHeight;
    public final Cue cue;

    public RenderedCue(int objectId, long objectVersion, int paletteId, long paletteVersion,
                       int x, int y, int width, int height, int cropX, int cropY,
                       int displayWidth, int displayHeight, Cue cue) {
        this.objectId = objectId;
        this.objectVersion = objectVersion;
        this.paletteId = paletteId;
        this.paletteVersion = paletteVersion;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cropX = cropX;
        this.cropY = cropY;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.cue = cue;
    }
}
