/* Stand-in for Media3 DefaultExtractorsFactory (called members only). */
package androidx.media3.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    /** Lets streams without a seek index be seeked by assuming a constant bitrate; this stand-in has no
     * parsers for the setting to reach, so it keeps nothing. */
    public synchronized DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        return this;
    }

    /** The container parsers to try, in order; this stand-in carries no parsers, so the array is empty. */
    public synchronized Extractor[] createExtractors() {
        return new Extractor[0];
    }
}
