/* Stand-in for Media3 Timeline (called members only). */
package androidx.media3.common;

public abstract class Timeline {
    /**
     * Asking EMPTY for a window or period hands back the given object unchanged here; Media3's
     * empty timeline throws IndexOutOfBoundsException.
     */
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            return window;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            return period;
        }
    };

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs);

    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

    /** One period per window unless a timeline says otherwise. */
    public int getPeriodCount() {
        return getWindowCount();
    }

    public int getIndexOfPeriod(Object uid) {
        Period period = new Period();
        for (int i = 0; i < getPeriodCount(); i++) {
            if (uid != null && uid.equals(getPeriod(i, period, true).uid)) return i;
        }
        return C.INDEX_UNSET;
    }

    public static final class Window {
        public boolean isDynamic;
        public boolean isPlaceholder;
        public long defaultPositionUs;
        public long durationUs = C.TIME_UNSET;
        public boolean isLive;

        public boolean isLive() {
            return isLive;
        }
    }

    public static final class Period {
        public Object id;
        public Object uid;
        public int windowIndex;
        public long durationUs;
        public long positionInWindowUs;
        public boolean isPlaceholder;

        /**
         * adPlaybackState is dropped here; Media3 stores it on the period.
         */
        public Period set(Object id, Object uid, int windowIndex, long durationUs, long positionInWindowUs,
                AdPlaybackState adPlaybackState, boolean isPlaceholder) {
            this.id = id;
            this.uid = uid;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            this.positionInWindowUs = positionInWindowUs;
            this.isPlaceholder = isPlaceholder;
            return this;
        }
    }
}
