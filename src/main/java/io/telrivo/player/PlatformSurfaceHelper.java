/*
 * Static helpers that each forward a single call to an Android platform API: building and naming
 * SurfaceControl overlays, setting visibility and layer through transactions, configuring
 * AudioAttributes and Typeface fallbacks, building insets, and creating GPU-backed ImageReaders.
 * The class holds no state, and each method returns whatever the platform returns. These APIs need
 * recent platform levels, so callers must check the running version before calling them.
 */
package io.telrivo.player;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.HardwareBuffer;
import android.media.AudioAttributes;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class PlatformSurfaceHelper {
    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        // Fixed name the system reports for the overlay surface.
        builder.setName("Flutter Overlay Surface");
    }

    public static void setBufferDimensions(SurfaceControl.Builder builder, int width, int height) {
        // Sets the surface's buffer size in pixels.
        builder.setBufferSize(width, height);
    }

    public static void setHapticMuted(AudioAttributes.Builder builder, boolean muted) {
        builder.setHapticChannelsMuted(muted);
    }

    public static void applySystemFallback(Typeface.CustomFallbackBuilder builder, String family) {
        builder.setSystemFallback(family);
    }

    public static void setCapturePolicy(AudioAttributes.Builder builder, int policy) {
        builder.setAllowedCapturePolicy(policy);
    }

    public static void setRgbaFormat(SurfaceControl.Builder builder) {
        builder.setFormat(PixelFormat.RGBA_8888);
    }

    public static void setOverlayLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Puts the overlay at z-order 1000 so it draws above siblings with lower layers.
        transaction.setLayer(surfaceControl, 1000);
    }

    public static Insets bottomInsets(int bottom) {
        // Insets with only a bottom edge; the left, top and right edges are zero.
        return Insets.of(0, 0, 0, bottom);
    }

    public static WindowInsets.Builder copyInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Takes effect only when the transaction is applied.
        transaction.setVisibility(surfaceControl, false);
    }

    /**
     * Does nothing.
     */
    public static void noop() {
    }

    public static Surface surfaceFrom(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void makeTransparent(SurfaceControl.Builder builder) {
        builder.setOpaque(false);
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // RGBA_8888 reader holding at most 3 images, usable both as a GPU texture and as a render
        // target.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // PRIVATE-format reader holding at most 4 images, with GPU sampling usage only.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 4, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader createPrivateImageReaderReadWrite(int width, int height) {
        // Same format and usage as createPrivateImageReader, but with room for 7 images.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

}
