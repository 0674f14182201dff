/*
 * Runs a loader on a key list and, only if it returns true, records the outcome in HangReportStore
 * and may queue a CacheReportTask. latestTimestamp and reportedKeys are updated under
 * HangReportStore.lock. The report task goes to HangReportStore.executor after that lock is
 * released.
 */
package io.telrivo.player;

import android.content.SharedPreferences;

import c4.CacheReportTask;
import kotlin.Result;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

public final class CacheStateUpdater implements Runnable {

    public final Ref.BooleanRef session;
    public final ArrayList pendingKeys;
    public final CallbackAdapter loader;
    public final ArrayList keys;
    public final Ref.LongRef info;
    public final SharedPreferences preferences;
    public final HangLog callback;

    public CacheStateUpdater(Ref.BooleanRef session, ArrayList keys, CallbackAdapter params, ArrayList pendingKeys, Ref.LongRef map, SharedPreferences preferences, HangLog callback) {
        super();
        this.session = session;
        // Fields and parameters are cross-named: the second argument lands in pendingKeys and the
        // fourth in keys, and run copies them back into locals named after the parameters.
        this.pendingKeys = keys;
        this.loader = params;
        this.keys = pendingKeys;
        this.info = map;
        this.preferences = preferences;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Ref.BooleanRef session = this.session;
        ArrayList keys = this.pendingKeys;
        CallbackAdapter params = this.loader;
        ArrayList pendingKeys = this.keys;
        Ref.LongRef info = this.info;
        SharedPreferences preferences = this.preferences;
        HangLog callback = this.callback;
        Object result = null;
        try {
            // A thrown error is handed to b_2.y; a Result.Failure outcome counts like false and
            // ends run with no update.
            result = params.invoke(pendingKeys);
        }
        catch (Throwable e) {
            result = kotlin.ResultKt.createFailure(e);
        }
        if (!((Boolean) (result instanceof Result.Failure ? false : result))) {
            return;
        }
        synchronized (HangReportStore.INSTANCE) {
            if (session.element) {
                // latestTimestamp only grows: info.o replaces it only when larger, so 500 and 300
                // keep 500.
                HangReportStore.lastCheckTime = Math.max(HangReportStore.lastCheckTime, info.element);
            }
            // Keys are added whether or not the session flag is set.
            HangReportStore.knownSessions.addAll(keys);
        }
        // A task is queued when the flag is set or keys is non-empty; with the flag false and no
        // keys nothing more happens.
        if ((session.element ? true : keys.isEmpty() ^ true)) {
            HangReportStore.executor.execute(new CacheReportTask(session, keys, preferences, info, callback, 1));
        }
    }
}
