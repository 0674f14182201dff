package io.telrivo.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.mediacodec.c0_2;
import androidx.media3.exoplayer.mediacodec.m_2;
import androidx.media3.exoplayer.mediacodec.z_2;

import u0.o1;

import w0.t0_2;
import w0.t_2;
import w0.y_2;

/**
 * Audio renderer whose owning view can veto formats; vetoed formats get a fixed capability value
 * without asking the superclass.
 */
public final class PassthroughAudioRenderer extends t0_2 {
   final ExoVideoPlatformView owner;

   public PassthroughAudioRenderer(Context context, z_2 selector, boolean fallback, Handler handler, t_2 eventListener, y_2 audioSink, ExoVideoPlatformView owner) {
      super(context, new m_2(context), selector, fallback, handler, eventListener, audioSink);
      this.owner = owner;
   }

   /**
    * Left empty, so enabling render-start-of-stream has no effect on this renderer.
    */
   @Override
   public void enableMayRenderStartOfStream() {
   }

   @Override
   public int supportsFormat(z_2 mediaCodecSelector, m0.t_2 format) throws c0_2 {
      j5.i_2.e(mediaCodecSelector, "mediaCodecSelector");
      j5.i_2.e(format, "format");
      return this.owner.isPassthroughDisabled(format) ? o1.b(1, 0, 0, 0) : super.supportsFormat(mediaCodecSelector, format);
   }

   @Override
   public boolean supportsResetPositionWithoutKeyFrameReset(long timeUs) {
      // Always false, whatever the position.
      return false;
   }
}
