/*
 * Runs as ImageDecoder's header callback, before any pixels are decoded, so the color space and
 * DecoderCompat settings it applies take effect for this image; when the task has a handle, it
 * also passes the image's width and height with that handle's nativeHandle to FlutterJNI.b.
 */
package media.decode;

import android.graphics.ImageDecoder;
import android.util.Size;

import bridge.ImageHandle;

import compat.ApiCompat;
import compat.DecodeTask;
import compat.DecoderCompat;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final DecodeTask delegate;

    public HeaderDecodedListener(DecodeTask delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        DecodeTask task = this.delegate;
        imageDecoder.setTargetColorSpace(ApiCompat.srgbColorSpace());
        DecoderCompat.configure(imageDecoder);
        ImageHandle handle = (ImageHandle) task.handle;
        if (handle != null) {
            Size size = imageInfo.getSize();
            FlutterJNI.b(handle.nativeHandle, size.getWidth(), size.getHeight());
        }
    }
}
