/* Stand-in for Media3 DefaultAllocator (called members only). */
package androidx.media3.exoplayer.upstream;

public final class DefaultAllocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }

    public boolean isTrimOnReset() {
        return trimOnReset;
    }
}
