/*
 * Maps a value according to kind. Kind 0 turns a Byte into a two-digit hex string; kinds 1 and 2
 * read a CacheSpan's position or key, and any other kind reads its length, through
 * ForwardWindowCacheEvictor.
 */
package io.telrivo.player;

import androidx.media3.datasource.cache.CacheSpan;
import functions.UnaryFunction;

import java.util.Arrays;

public final class SpanKeyFunction implements UnaryFunction {
   public final int kind;

   public SpanKeyFunction(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.kind) {
      case 0:
         Object[] args = new Object[]{(Byte)value};
         // %02x formats a Byte as unsigned, so 10 gives "0a" and -1 gives "ff".
         value = String.format("%02x", Arrays.copyOf(args, args.length));
         break;
      case 1:
         value = ForwardWindowCacheEvictor.spanPosition((CacheSpan)value);
         break;
      case 2:
         value = ForwardWindowCacheEvictor.spanKey((CacheSpan)value);
         break;
      default:
         value = ForwardWindowCacheEvictor.spanLength((CacheSpan)value);
      }

      return value;
   }
}
