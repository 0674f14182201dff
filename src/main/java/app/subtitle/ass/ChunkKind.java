/*
 * The four kinds of data a DataUpdate can describe.
 */
package app.subtitle.ass;

public enum ChunkKind {
   HEADER,
   SAMPLE,
   FONT,
   SIDECAR;
}
