/*
 * Wraps a deferred action as a Runnable. kind picks one of thirteen branches, and target, arg and
 * extra are cast to whatever that branch needs, so callers must pass objects that match the kind
 * or run throws ClassCastException. The branches forward to the video view and activity helpers,
 * chain futures, update a period tracker, route key events, and release an AudioTrack while
 * counting down a shared executor.
 */
package io.telrivo.player;

import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.lifecycle.k_2;

import d1.f0_2;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import m0.c1;
import m0.i1_2;

import p0.t_2;

import p4.r_2;

import s3.j0_2;
import s3.m0_2;
import s3.w1_2;

import u0.u0_2;

import u2.a2_2;
import u2.e0_2;
import u2.i0_2;
import u2.l0_2;
import u2.u1_2;
import u2.v0_2;
import u2.y_2;
import u2.z_2;

import v2.v_2;

import w0.d0_2;

import x0.l;
import x0.m_2;

import x3.a0_2;
import x3.g0_2;
import x3.o_2;
import x3.q_2;

public final class DispatchTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object arg;
   public final Object extra;

   public DispatchTask(Object target, Object arg, Object extra, int kind) {
      this.kind = kind;
      this.target = target;
      this.arg = arg;
      this.extra = extra;
   }

   @Override
   public final void run() {
      switch(this.kind){
      case 0:
         ExoVideoPlatformView.emitEvent((ExoVideoPlatformView)this.target, (p4.h_2)this.arg, (Map)this.extra);
         break;
      case 1:
         MainActivity.c((MainActivity)this.target, (Uri)this.arg, (r_2)this.extra);
         break;
      case 2:
         MainActivity.i((MainActivity)this.target, (r_2)this.arg, (Map)this.extra);
         break;
      case 3: {
         a0_2 input = (a0_2)this.target;
         o_2 output = (g0_2)this.arg;
         q_2 fn = (q_2)this.extra;

         Object value;
         try {
            try {
               // Waits on input through e3.a_2.I. An ExecutionException hands its cause to
               // output.l, or the exception itself when the cause is null. A cancellation cancels
               // output without interrupting.
               value = e3.a_2.I(input);
            } catch (ExecutionException e) {
               Throwable cause = e.getCause();
               output.l(cause != null ? cause : e);
               return;
            } catch (CancellationException e) {
               output.cancel(false);
               return;
            }

            // Any Throwable from fn.apply or output.m is routed to output.l by the outer catch.
            output.m(fn.apply(value));
         } catch (Throwable t) {
            output.l(t);
         }
         break;
      }
      case 4: {
         o_2 fut = (g0_2)this.target;
         androidx.media3.exoplayer.mediacodec.d_2 task = (androidx.media3.exoplayer.mediacodec.d_2)this.arg;
         a2_2 cd = (a2_2)this.extra;
         try {
            // task runs and k is called with cd only when fut.n is not an x3.a_2. An exception
            // from either call is passed to fut.l.
            if (!(fut.n instanceof x3.a_2)) {
               task.run();
               fut.k(cd);
            }
            break;
         } catch (Throwable t) {
            fut.l(t);
         }

        break;
      }
      case 5: {
         u0_2 owner = (u0_2)this.target;
         j0_2 list = (j0_2)this.arg;
         f0_2 periodId = (f0_2)this.extra;
         v0.d_2 collector = owner.c;
         w1_2 items = list.f();
         f4.d_2 tracker = collector.q;
         c1 player = collector.t;
         // Items are always copied into tracker.b, but e_3 and f change only for a non-empty list.
         // An empty list keeps the previous first item and period id.
         tracker.b = m0_2.j(items);
         if (!items.isEmpty()) {
            tracker.e_3 = (f0_2)items.get(0);
            tracker.f = periodId;
         }

         // d is computed once and then kept while it is non-null.
         if ((f0_2)tracker.d == null) {
            tracker.d = f4.d_2.f(player, (m0_2)tracker.b, (f0_2)tracker.e_3, (i1_2)tracker.a);
         }

         tracker.o(player.n0());
         break;
      }
      case 6: {
         u0.c1 listener = (u0.c1)this.target;
         Pair ids = (Pair)this.arg;
         k4.b_2 result = (k4.b_2)this.extra;
         listener.o.h.e((Integer)ids.first, (f0_2)ids.second, result);
         break;
      }
      case 7: {
         u0.c1 listener = (u0.c1)this.target;
         Pair ids = (Pair)this.arg;
         Exception error = (Exception)this.extra;
         listener.o.h.k((Integer)ids.first, (f0_2)ids.second, error);
         break;
      }
      case 8: {
         e0_2 input = (e0_2)this.target;
         y_2 tuple = (y_2)this.arg;
         KeyEvent event = (KeyEvent)this.extra;
         i0_2 ref = input.b;
         // Whichever branch runs, input.a is cleared afterwards.
         if (ref.i(tuple)) {
            ref.b(event, false, false);
         }
         else {
            v0_2 handler = ref.h;
            v_2 first = tuple.a;
            handler.G(1, new l0_2(handler, 8), first, true);
         }

         input.a = null;
         break;
      }
      case 9: {
         i0_2 ref = (i0_2)this.target;
         u2.c1 layout = (u2.c1)this.arg;
         z_2 l = (z_2)this.extra;
         if (!ref.j()) {
            u1_2 state = ref.t;
            // requireNonNull throws on a null layout before a.a_2.S runs, even though layout is
            // not otherwise used.
            Objects.requireNonNull(layout);
            a.a_2.S(state, l);
         }
         break;
      }
      case 10: {
         AudioTrack track = (AudioTrack)this.target;
         Handler handler = (Handler)this.arg;
         t_2 listener = (t_2)this.extra;

         // The finally block runs even if flush or release throws, so the listener post and the
         // counter decrement still happen.
         try {
            track.flush();
            track.release();
         } finally {
            // The post is skipped once the handler's looper thread has ended.
            if (handler.getLooper().getThread().isAlive()) {
               handler.post(new k_2(18, listener));
            }
            // d0_2.u is decremented under the d0_2.s lock. When it reaches zero, the executor in
            // d0_2.t is shut down and the field is set to null.
            synchronized(d0_2.s) {
               if (--d0_2.u == 0) {
                  ExecutorService executor = d0_2.t;
                  executor.shutdown();
                  d0_2.t = null;
               }
            }
         }
         break;
      }
      case 11: {
         l activity = (l)this.target;
         m_2 rec = (m_2)this.arg;
         Exception it = (Exception)this.extra;
         rec.k(activity.a, activity.b, it);
         break;
      }
      // Every kind above 11, or below 0, lands here and hands the result to rec.e.
      default: {
         l activity = (l)this.target;
         m_2 rec = (m_2)this.arg;
         k4.b_2 it = (k4.b_2)this.extra;
         rec.e(activity.a, activity.b, it);
         break;
      }
      }
   }
}
