package dvb.subtitle;

// A window rectangle on the page; placed objects are clipped to it.
public final class WindowRegion {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public WindowRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
