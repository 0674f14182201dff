/*
 * Wraps Android platform calls: an sRGB color space, builders for picture-in-picture params and
 * audio focus requests, and an autofill-importance setting on a Flutter view.
 */
package io.telrivo.player;

import android.app.PictureInPictureParams;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;

public abstract class PlatformUtils {

    public static ColorSpace createSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void disableAutofill(io.flutter.embedding.android.v_2 view) {
        view.setImportantForAutofill(1);
    }

    public static PictureInPictureParams.Builder createPictureInPictureBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

}
