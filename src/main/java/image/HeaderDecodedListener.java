/*
 * Configures an ImageDecoder once its header is decoded. It sets the target colour space from
 * g_2.k() and hands the decoder to a0.b_2.o. When the owner's o field holds a request, it reports
 * the image width and height through FlutterJNI.b.
 */
package image;

import a0.g_2;
import a0.n_2;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import f4.m_2;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
   public final n_2 decoder;

   public HeaderDecodedListener(n_2 decoder) {
      this.decoder = decoder;
   }

   @Override
   public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
      n_2 owner = this.decoder;
      ColorSpace.Named named = ColorSpace.Named.SRGB;
      imageDecoder.setTargetColorSpace(g_2.k());
      a0.b_2.o(imageDecoder);
      // The cast expects o to be null or an m_2; any other type throws ClassCastException here.
      m_2 request = (m_2) owner.o;
      if (request != null) {
         Size size = info.getSize();
         int width = size.getWidth();
         int height = size.getHeight();
         FlutterJNI.b(request.n, width, height);
      }

   }
}
