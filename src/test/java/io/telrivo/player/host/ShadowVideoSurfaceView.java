/*
 * Host stand-in (Robolectric): Robolectric's SurfaceView holder answers getSurface() with null,
 * where a device's holder always has a Surface. This holder gives one Surface (over a
 * SurfaceTexture), so code that checks the surface and PixelCopy's SurfaceView path run as they
 * do on a device. Registered for every run in robolectric.properties.
 */
package io.telrivo.player.host;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowVideoSurfaceView extends ShadowSurfaceView {
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
