/*
 * The surface an AssSession hands its frames to; FrameView is the one that shows them.
 */
package app.subtitle.ass;

public interface FrameSurface {
}
