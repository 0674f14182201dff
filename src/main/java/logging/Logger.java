/*
 * Player log helper: writes a tagged line to logcat at the level named by a single letter
 * ('v', 'd', 'i', 'w', 'e'), with the throwable's stack trace appended when one is given.
 */
package logging;

import android.util.Log;

import io.telrivo.player.LogSink;

public final class Logger {
    private Logger() {}

    /** Logs message under tag at the level letter; unknown letters log at info. */
    public static void log(LogSink sink, String tag, char level, String message, Throwable error) {
        int priority;
        switch (level) {
            case 'v': priority = Log.VERBOSE; break;
            case 'd': priority = Log.DEBUG; break;
            case 'w': priority = Log.WARN; break;
            case 'e': priority = Log.ERROR; break;
            default: priority = Log.INFO; break;
        }
        String text = error == null ? message : message + "\n" + Log.getStackTraceString(error);
        Log.println(priority, tag, text);
    }

    /** Rounds half up to the nearest int, saturating at the int range; NaN is rejected. */
    public static int roundToInt(double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return (int) Math.round(value);
    }
}
