/*
 * Mutable per-source state held by SubtitleFontCache: tracks by number, loaded fonts and their
 * names, and byte and eviction totals.
 */
package app.subtitle.ass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class SourceCache {
   public final HashMap tracks = new HashMap();
   public final ArrayList fonts = new ArrayList();
   public final HashSet fontNames = new HashSet();
   public long totalBytes;
   public int evictedCount;
   public long evictedBytes;
}
