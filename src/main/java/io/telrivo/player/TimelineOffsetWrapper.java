/*
 * Wraps a timeline in one of two modes fixed by the constructor. Mode 0 leaves periods alone and
 * may set a window's l to the source's timeOffset. Mode 1 leaves windows alone and adjusts each
 * period according to its window.
 */
package io.telrivo.player;

import d1.u;

import m0.i1_2;
import m0.k1_2;
import m0.l1_2;

public final class TimelineOffsetWrapper extends u {
   public final int mode;
   public final Object state;

   public TimelineOffsetWrapper(l1_2 timeline) {
      super(timeline);
      this.mode = 1;
      // In mode 1, this one window object is reused as scratch space on every f call.
      this.state = new k1_2();
   }

   public TimelineOffsetWrapper(l1_2 timeline, TimelineOffsetSource source) {
      super(timeline);
      this.mode = 0;
      this.state = source;
   }

   @Override // m0.l1_2
   public i1_2 f(int periodIndex, i1_2 period, boolean setIds) {
       switch (this.mode) {
         case 0:
             return super.f(periodIndex, period, setIds);
         default:
             l1_2 timeline = this.e;
             i1_2 result = timeline.f(periodIndex, period, setIds);
             k1_2 window = (k1_2) state;
             // When the period's window reports a(), h rewrites the period with its own a to e
             // values plus m0.c_2.c and true. Otherwise only f is set.
             if (timeline.m(result.c, window, 0L).a()) {
                 result.h(period.a, period.b, period.c, period.d, period.e, m0.c_2.c, true);
             } else {
                 result.f = true;
             }
             return result;
    }
   }

  @Override // m0.l1_2
  public k1_2 m(int periodIndex, k1_2 window, long defaultPositionMs) {
      if (this.mode == 0) {
        Object tmpState = this.state;
        j5.i_2.e(window, "window");
        super.m(periodIndex, window, defaultPositionMs);
        if (window.h) {
            long actualDur = window.m;
            // This applies only when window.h is true. The offset is used when duration m is the
            // -9223372036854775807 sentinel or exceeds the offset. With m at 60000, an offset of
            // 10000 sets l to 10000, but an offset of 70000 leaves l unchanged.
            if (actualDur == -9223372036854775807L || ((TimelineOffsetSource) tmpState).timeOffset < actualDur) {
                window.l = ((TimelineOffsetSource) tmpState).timeOffset;
            }
        }
        return window;
      }
      return super.m(periodIndex, window, defaultPositionMs);
  }
}
