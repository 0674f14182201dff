/*
 * Each SurfaceTexture frame signal raises the renderer's pendingFrames by one, then renders until
 * the count reaches zero. Each failed frame is logged and reported, and the loop keeps going.
 */
package io.telrivo.player;

import android.graphics.SurfaceTexture;
import android.util.Log;

public final class FrameAvailableDrainer implements SurfaceTexture.OnFrameAvailableListener {
    public final DolbyVisionGlRenderer dvRenderer;

    public FrameAvailableDrainer(DolbyVisionGlRenderer renderer) {
        this.dvRenderer = renderer;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        dvRenderer.pendingFrames++;
        while (dvRenderer.pendingFrames > 0) {
            dvRenderer.pendingFrames--;
            try {
                dvRenderer.renderNextFrame();
            } catch (Exception e) {
                Log.e("ExoVideoView", "[DV] frame failed", e);
                dvRenderer.reportUndrawable("frame failed: " + e);
            }
        }
    }
}
