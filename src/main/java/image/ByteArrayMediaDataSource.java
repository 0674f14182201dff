/*
 * Serves an in-memory byte array to MediaDataSource readers by copying the requested ranges out of
 * it.
 */
package image;

import android.media.MediaDataSource;

public final class ByteArrayMediaDataSource extends MediaDataSource {
   public final byte[] data;

   public ByteArrayMediaDataSource(byte[] data) {
      super();
      this.data = data;
   }

   @Override
   public final void close() {
   }

   @Override
   public final long getSize() {
      return (long)this.data.length;
   }

   @Override
   public final int readAt(long position, byte[] buffer, int offset, int size) {
      byte[] source = this.data;
      // A position at or past the end returns -1. A read that crosses the end is cut short: with
      // length 10, position 8 and size 5, it copies 2 bytes.
      if (position >= source.length) {
         return -1;
      } else {
         if (position + size > source.length) {
            size = (int)((long)source.length - position);
         }

         System.arraycopy(source, (int)position, buffer, offset, size);
         return size;
      }
   }
}
