/* Stand-in for Media3 ExtractorsFactory (called members only). */
package androidx.media3.extractor;

/** Supplies the container parsers a progressive source tries. */
public interface ExtractorsFactory {
}
