/*
 * Immutable value of six nullable fields (width, height, bitrate, fpsTenths, codec, title) whose
 * equals, hashCode and toString all cover every field, so instances can serve as keys in
 * hash-based collections.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

/** Value type for deduplication key. */
public final class DedupKey {
    public final Integer width;
    public final Integer height;
    public final Integer bitrate;
    public final Integer fpsTenths;
    public final String codec;
    public final String title;

    public DedupKey(
            Integer width,
            Integer height,
            Integer bitrate,
            Integer fpsTenths,
            String codec,
            String title) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fpsTenths = fpsTenths;
        this.codec = codec;
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DedupKey)) return false;
        DedupKey other = (DedupKey) o;
        // Checks the six fields in declaration order through Intrinsics.areEqual and returns false at the
        // first field that fails.
        return Intrinsics.areEqual(width, other.width)
                && Intrinsics.areEqual(height, other.height)
                && Intrinsics.areEqual(bitrate, other.bitrate)
                && Intrinsics.areEqual(fpsTenths, other.fpsTenths)
                && Intrinsics.areEqual(codec, other.codec)
                && Intrinsics.areEqual(title, other.title);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order: each step multiplies the running value by 31 and
        // adds the field's hash, with 0 for null. For example, width 2 with all else null gives
        // 2*31^5 = 57,258,302, and larger values wrap around int silently.
        int r = width != null ? width.hashCode() : 0;
        r = 31 * r + (height != null ? height.hashCode() : 0);
        r = 31 * r + (bitrate != null ? bitrate.hashCode() : 0);
        r = 31 * r + (fpsTenths != null ? fpsTenths.hashCode() : 0);
        r = 31 * r + (codec != null ? codec.hashCode() : 0);
        r = 31 * r + (title != null ? title.hashCode() : 0);
        return r;
    }

    @Override
    public String toString() {
        return "DedupKey(width=" + width + ", height=" + height + ", bitrate=" + bitrate + ", fpsTenths=" + fpsTenths + ", codec=" + codec + ", title=" + title + ')';
    }
}
