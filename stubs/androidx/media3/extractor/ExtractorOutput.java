/* Stand-in for Media3 ExtractorOutput (called members only). */
package androidx.media3.extractor;

/** Receives the tracks and seek map an extractor finds. */
public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
