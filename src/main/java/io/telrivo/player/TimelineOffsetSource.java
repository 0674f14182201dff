/*
 * Wraps each timeline passed to z in a TimelineOffsetWrapper bound to this source and hands it on
 * through m, so the wrapper can apply timeOffset to windows.
 */
package io.telrivo.player;

import d1.x1_2;

import m0.l1_2;

public final class TimelineOffsetSource extends x1_2 {
  public final long timeOffset;

  public TimelineOffsetSource(d1.a_2 source, long timeOffset) {
    super(source);
    this.timeOffset = timeOffset;
  }

  @Override
  public final void z(l1_2 newTimeline) {
    j5.i_2.e(newTimeline, "newTimeline");
    m(new TimelineOffsetWrapper(newTimeline, this));
  }
}
