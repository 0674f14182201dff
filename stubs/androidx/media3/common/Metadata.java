/* Stand-in for Media3 Metadata (called members only). */
package androidx.media3.common;

public final class Metadata {
}
