/*
 * Decodes image bytes into a Bitmap through the inherited v. In variant 0, when that returns null,
 * it falls back to BitmapFactory and may rotate the result. Other results are passed through i_2.e
 * with the header's channel count.
 */
package image;

import a0.n_2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import f4.m_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import n0.i_2;

public final class BitmapDecoder extends n_2 {
   /**
    * In v, variant 0 turns on the fallback; any other value only post-processes the inherited
    * result.
    */
   public final int variant;

   public BitmapDecoder(m_2 request, int variant) {
      super(25, request);
      this.variant = variant;
   }

   @Override
   public final Bitmap v(ByteBuffer byteBuffer, Mp3FrameHeader header) {
      switch(this.variant) {
      case 0:
         Bitmap bitmap = super.v(byteBuffer, header);
         if (bitmap == null) {
            int sizeInBytes = byteBuffer.remaining();
            byte[] bytes = new byte[sizeInBytes];
            // get moves the position to the limit, and rewind puts it back at zero so the buffer
            // can be read again. That is the starting position only if reading began at zero.
            byteBuffer.get(bytes);
            ((Buffer) byteBuffer).rewind();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, sizeInBytes, options);
            // Here header.sampleRate is used as a rotation in degrees; zero, or bytes the fallback
            // cannot decode either, skips the rotated copy.
            if (bitmap != null && header.sampleRate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate((float) header.sampleRate);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                bitmap.recycle();
                return i_2.e(newBitmap, header.channelCount);
            }

            return i_2.e(bitmap, header.channelCount);
         }

         // In variant 0, a non-null inherited result is returned as is, without i_2.e.
         return bitmap;
      default:
         return i_2.e(super.v(byteBuffer, header), header.channelCount);
      }
   }
}
