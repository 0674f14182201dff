/*
 * Names the subtitle track a session binds: an embedded track by number, or a sidecar source by
 * key or by label and language. AssSession compares references with equals to tell whether the
 * bound track changed.
 */
package app.track;

public abstract class TrackRef {
    protected TrackRef() {
    }
}
