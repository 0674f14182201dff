/*
 * Holds process-wide hang-report state as statics: an enable flag, a lazily created EventBridge
 * over a no-backup report directory, a main-thread handler, a single worker thread and the set of
 * session keys confirmed through SessionListener. getExitHistory turns the platform's recorded
 * process exits for this package into ExitRecord values. It attaches a ValueSupplier only to ANR
 * exits.
 */
package io.telrivo.player;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared hang-report state: the report directory, the process exit history and a worker thread. */
public final class HangReportStore {
    public static boolean enabled;
    public static HangLog reportLog;
    public static MethodChannel listener;
    public static final HangReportStore INSTANCE = new HangReportStore();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
    /**
     * Starts at Long.MIN_VALUE, below any real time value.
     */
    public static long lastCheckTime = Long.MIN_VALUE;
    /**
     * Raw set guarded by the INSTANCE monitor; SessionListener locks it before adding.
     */
    public static final HashSet knownSessions = new HashSet<>();

    /** Returns the report store, creating it on first use. */
    public final synchronized HangLog getReportStore(Context context) {
        // synchronized on this store, so concurrent first calls still create only one HangLog.
        HangLog existing = reportLog;
        if (existing != null) {
            return existing;
        }
        // Kept under the no-backup files directory, so it is left out of device backups.
        File dir = new File(context.getApplicationContext().getNoBackupFilesDir(), "example_hang_reports");
        return reportLog = new HangLog(dir);
    }

    /** Reads this app's process exit history; ANR exits also carry a [ValueSupplier]. */
    public static List getExitHistory(Context context) {
        // Returns an empty list when the service is missing or is not an ActivityManager.
        Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager activityManager;
        if (service instanceof ActivityManager) {
            activityManager = (ActivityManager) service;
        } else {
            activityManager = null;
        }
        if (activityManager == null) {
            return CollectionsKt.emptyList();
        }
        // pid 0 and maxNum 0 ask for every recorded exit of this package.
        List<ApplicationExitInfo> reasons = activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0);
        // The initial capacity is the size of reasons.
        ArrayList reports = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(reasons, 10));

        for (ApplicationExitInfo it : reasons) {
            reports.add(new ExitRecord(it.getTimestamp(), it.getReason(), it.getStatus(), it.getImportance(),
                    it.getPss(), it.getRss(), it.getDescription(),
                    it.getReason() == ApplicationExitInfo.REASON_ANR ? new ValueSupplier(2, it) : null));
        }

        return reports;
    }
}
