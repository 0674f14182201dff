/* Stand-in for Media3 AudioSink (called members only): where an audio renderer sends its decoded output. */
package androidx.media3.exoplayer.audio;

public interface AudioSink {
}
