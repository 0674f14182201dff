package dvb.subtitle;

public final class ClutPalette {
    public final int[] colors = new int[256];
    // Updated from the state's counter whenever a palette segment writes the colors array.
    public long version;
}
