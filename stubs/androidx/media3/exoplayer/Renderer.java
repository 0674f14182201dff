/* Stand-in for Media3 Renderer (called members only). */
package androidx.media3.exoplayer;

public interface Renderer {
    String getName();

    int getTrackType();

    void render(long positionUs, long elapsedRealtimeUs);

    boolean isReady();

    boolean isEnded();

    /** From PlayerMessage.Target: a message sent to the renderer through the player. */
    void handleMessage(int messageType, Object message);

    void resetPosition(long positionUs);

    void disable();

    void reset();

    void release();
}
