/* Stand-in for Media3 DefaultAllocator (called members only). */
package androidx.media3.exoplayer.upstream;

public final class DefaultAllocator {
    private final int individualAllocationSize;

    /**
     * trimOnReset is ignored, and nothing is ever allocated.
     */
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
