/*
 * Dolby Vision RPU timeline carried on a video Format: each frame's parsed RPU (an RpuFrame) keyed
 * by presentation time in microseconds. The renderer looks frames up by exact time and prunes old
 * keys.
 */
package io.telrivo.player;

import java.util.concurrent.ConcurrentSkipListMap;

public final class RpuTimelineCache {
    public final ConcurrentSkipListMap rpuByTime = new ConcurrentSkipListMap();
}
