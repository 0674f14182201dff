/*
 * Runs one of many small tasks that are posted to threads or handlers, choosing the work by an
 * integer action code and casting three untyped argument slots to the types that case expects.
 * Most cases hand data on to another object: media source load and error events go to listeners,
 * format changes go to analytics, load results go into a session, and future results pass from one
 * future to another. Other cases run a GL task and then release a waiting latch, time out a frame
 * capture, release bitmaps or an AudioTrack, and route a media button press. The largest case
 * builds hang and exit diagnostics and posts them to the main thread. The caller must fill the
 * slots in the order the chosen case reads them, or the casts throw ClassCastException when the
 * task runs.
 */
package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.session.b_2;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.media3.exoplayer.video.p0_2;
import androidx.media3.exoplayer.video.q0_2;
import androidx.media3.exoplayer.video.s0_2;
import androidx.media3.exoplayer.video.u0_2;

import analytics.DeferredAction;
import analytics.EventCollector;
import analytics.EventTime;
import analytics.FormatChangedEvent;

import audio.AudioEventDispatcher;
import audio.AudioEventListener;
import audio.AudioReleaser;

import callbacks.ListenerUtil;

import collect.ArrayReadOnlyList;
import collect.ReadOnlyList;
import collect.ReadOnlyListBuilder;

import collections.CollectionUtils;
import collections.ListConverters;
import collections.Lists;
import collections.MapUtils;

import common.Platform;
import common.ReleaseCallback;

import concurrent.CancelledState;
import concurrent.FutureBase;
import concurrent.PendingFuture;
import concurrent.SettableFutureImpl;
import concurrent.Transform;

import functions.Clock;

import app.events.EventBridge;
import internal.QueueTracker;

import io.telrivo.player.CacheStateUpdater;
import io.telrivo.player.CallbackAdapter;
import io.telrivo.player.ContentMetadataReader;
import io.telrivo.player.DiagLine;
import io.telrivo.player.DolbyVisionGlRenderer;
import io.telrivo.player.ExitRecord;
import io.telrivo.player.ExoVideoPlatformView;
import io.telrivo.player.FrameSubmitter;
import io.telrivo.player.HangReportStore;
import io.telrivo.player.LogSanitizer;
import io.telrivo.player.MainActivity;
import io.telrivo.player.PendingBufferTracker;
import io.telrivo.player.ReadReply;
import io.telrivo.player.ResultDispatcher;
import io.telrivo.player.SortOrderComparator;
import io.telrivo.player.ViewDispatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import legacy.RemoteUser;

import loader.EntryRegistry;
import loader.LoadCallback;
import loader.LoadEntry;
import loader.LoadResult;
import loader.LoadSession;
import loader.LoadTarget;

import logging.Logger;

import media.MediaFormat;
import media.PeriodInfo;
import media.PlayerApi;
import media.VideoDimensions;

import outcome.ChunkPage;
import outcome.ResultFailure;

import platform.PlatformCall;
import platform.PlatformResult;

import playback.SessionPlayer;

import player.AnalyticsHolder;
import player.PlayerImpl;
import player.PlayerListener;
import player.ReuseEvaluation;
import player.SourceEventForwarder;

import runtime.BypassState;
import runtime.IntRef;
import runtime.SeekState;

import session.CallbackSet;
import session.ControllerEntry;
import session.LegacyStub;
import session.MediaButtonHandler;
import session.SessionCallback;
import session.SessionCore;
import session.SessionFuture;
import session.StubAction;

import source.PeriodId;

import text.Strings;
import text.TextPattern;

import unnamed.StringConcat;

import util.MiscUtils;

/**
 * Each instance carries one posted task, and all four fields are fixed at construction. The work
 * runs when the posting thread or handler calls run, not when the object is built.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the switch case in run. Any value without its own case, including values above 21,
     * falls to the default case. That case treats first as a SessionCore and third as a
     * SessionCallback, and ignores second.
     */
    public final int action;
    /**
     * The meaning of first, second and third changes with the action. Some cases use all three
     * slots, and some leave a slot unread.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The three argument objects come first and the action code comes last, so callers must keep
     * this order when they build a task.
     */
    public DispatchRunnable(Object first, Object second, Object third, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case does its work and then returns at once. No case falls through into the next.
        switch (this.action) {
            // Case 0 takes the window index and period id from the entry and passes the exception
            // in third to the listener's onError. Cases 1, 17 and 18 forward events in the same
            // way.
            case 0:
                ListenerEntry errorEntry = (ListenerEntry) this.first;
                ((SourceEventListener) this.second).onError(errorEntry.windowIndex, errorEntry.periodId, (Exception) this.third);
                return;
            // Case 1 is the load-data form of case 0, and it takes the index and period from the
            // same kind of entry.
            case 1:
                ListenerEntry dataEntry = (ListenerEntry) this.first;
                ((SourceEventListener) this.second).onLoadData(dataEntry.windowIndex, dataEntry.periodId, (LoadData) this.third);
                return;
            // Case 2 pairs the given dimensions with the format held in field c of the v_2 source,
            // and then passes the resulting u0_2 to the sink's d method.
            case 2:
                androidx.media3.exoplayer.video.v_2 videoSource = (androidx.media3.exoplayer.video.v_2) this.first;
                s0_2 videoSink = (s0_2) this.second;
                VideoDimensions dimensions = (VideoDimensions) this.third;
                MediaFormat format = videoSource.c;
                videoSink.d(new u0_2(dimensions, format));
                return;
            // Case 3 records a new video format. It stores the format on the player before it
            // sends the event. It reads the event time once and uses it both for sendEvent and
            // inside the FormatChangedEvent, so both carry the same time. Case 19 does the same
            // for audio, with 1009 and 1 in place of 1017 and 0.
            case 3:
                p0_2 videoDispatcher = (p0_2) this.first;
                MediaFormat videoFormat = (MediaFormat) this.second;
                ReuseEvaluation evaluation = (ReuseEvaluation) this.third;
                q0_2 videoListener = videoDispatcher.b;
                String platformTag = Platform.tag;
                PlayerImpl videoPlayer = ((PlayerListener) videoListener).player;
                videoPlayer.videoFormat = videoFormat;
                EventCollector videoCollector = videoPlayer.analytics;
                EventTime videoEventTime = videoCollector.currentEventTime();
                videoCollector.sendEvent(videoEventTime, 1017, new FormatChangedEvent(videoEventTime, videoFormat, evaluation, 0));
                return;
            // Case 4 gives the target its name whether or not the result carries an entry. A null
            // entry skips the store and leaves the dirty flag unchanged, but refresh still runs.
            case 4:
                LoadCallback loadCallback = (LoadCallback) this.first;
                String targetName = (String) this.second;
                LoadResult loadResult = (LoadResult) this.third;
                LoadTarget loadTarget = (LoadTarget) loadCallback.holder.target;
                LoadSession loadSession = loadTarget.session;
                loadTarget.name = targetName;
                LoadEntry loadEntry = loadResult.getEntry();
                if (loadEntry != null) {
                    EntryRegistry registry = loadSession.registry;
                    int key = loadResult.getKey();
                    // The entry is filed under the key the result reports. Dirty is set only on
                    // this path, so refresh can tell a stored result apart from a plain rename.
                    registry.store.entries.put(key, loadEntry);
                    loadSession.dirty = true;
                }
                loadSession.refresh();
                return;
            // Case 5 reads metadata on the current thread and posts the reply to the reader's
            // callback thread. Any throwable from the read is caught and passed to b_2.y, so a
            // failed read still produces a reply rather than an exception on this thread.
            case 5:
                ContentMetadataReader reader = (ContentMetadataReader) this.first;
                String request = (String) this.second;
                ResultDispatcher resultDispatcher = (ResultDispatcher) this.third;
                Object readOutcome;
                try {
                    readOutcome = reader.readMetadata(request);
                } catch (Throwable th) {
                    readOutcome = b_2.y(th);
                }
                // A ResultFailure becomes a null map. Any other outcome is cast to Map, so the
                // ResultDispatcher receives either the metadata or null.
                Map map = (Map) (readOutcome instanceof ResultFailure ? null : readOutcome);
                reader.callbackThread.post(new ReadReply(3, resultDispatcher, map));
                return;
            // Case 6 runs the task and logs any Exception it throws. The countDown sits in
            // finally, so a thread waiting on the latch is released even when the task throws,
            // including an Error that is not caught here.
            case 6:
                Clock task = (Clock) this.first;
                DolbyVisionGlRenderer renderer = (DolbyVisionGlRenderer) this.second;
                CountDownLatch latch = (CountDownLatch) this.third;
                try {
                    task.invoke();
                } catch (Exception e) {
                    Logger.log(renderer.logContext, "ExoVideoView", 'e', "[DV] GL task failed", e);
                } finally {
                    latch.countDown();
                }
                return;
            // Case 7 is a timeout check for a frame capture. fail is called only when
            // clearIfCurrent(submitter, null) returns true. When it returns false, the timeout
            // does nothing.
            case 7:
                PendingBufferTracker bufferTracker = (PendingBufferTracker) this.first;
                FrameSubmitter submitter = (FrameSubmitter) this.second;
                ViewDispatcher viewDispatcher = (ViewDispatcher) this.third;
                if (bufferTracker.clearIfCurrent(submitter, null)) {
                    viewDispatcher.fail("captureFrame: timed out after 500ms");
                }
                return;
            // Case 8 hands the call and its argument map to the platform view's static handler
            // unchanged.
            case 8:
                ExoVideoPlatformView.handleCall((ExoVideoPlatformView) this.first, (PlatformCall) this.second, (Map) this.third);
                return;
            // Case 9 gathers two kinds of diagnostic lines: exit records newer than a stored
            // watermark, and pending reports that have not yet been submitted. It turns every line
            // into a level/line map and posts the result, together with the new watermark and a
            // changed flag, to the main handler.
            case 9:
                Context context = (Context) this.first;
                EventBridge eventBridge = (EventBridge) this.second;
                CallbackAdapter callbackAdapter = (CallbackAdapter) this.third;
                // Mode 0 is Context.MODE_PRIVATE. The same preferences object is passed on to
                // CacheStateUpdater at the end of this case.
                SharedPreferences sharedPreferences = context.getSharedPreferences("telrivo_hang_diag", 0);
                ArrayList arrayList = new ArrayList<>();
                BypassState bypassState = new BypassState();
                SeekState seekState = new SeekState();
                // The watermark starts at -1. Below SDK 30 the exit block is skipped, so the
                // update posted at the end carries -1 and only pending-report lines.
                seekState.value = -1L;
                if (Build.VERSION.SDK_INT >= 30) {
                    // A missing preference reads as -1, which later counts as a first run.
                    long lastExitMs = sharedPreferences.getLong("last_exit_ts_ms", -1L);
                    long jMax;
                    // The watermark is the larger of the persisted value and the in-memory
                    // submitted value, where Long.MIN_VALUE means none has been recorded in
                    // memory. For example, a persisted 1000 and a submitted 1500 give 1500, while
                    // a persisted 1000 with MIN_VALUE gives 1000. The read happens under LOCK, the
                    // same lock that guards submittedReportIds below.
                    synchronized (HangReportStore.LOCK) {
                        long submittedMs = HangReportStore.lastSubmittedExitMs;
                        if (submittedMs != Long.MIN_VALUE) {
                            jMax = Math.max(lastExitMs, submittedMs);
                        } else {
                            jMax = lastExitMs;
                        }
                    }
                    Object recordsOutcome;
                    try {
                        recordsOutcome = HangReportStore.loadExitRecords(context);
                    } catch (Throwable th) {
                        recordsOutcome = b_2.y(th);
                    }
                    // If loading the exit records fails, the loop below runs over an empty list,
                    // and this case continues with no exit lines.
                    Iterable records = (List) (recordsOutcome instanceof ResultFailure ? Lists.EMPTY : recordsOutcome);
                    TextPattern urlPattern = LogSanitizer.URL_PATTERN;
                    // The run counts as a first run only when the watermark is negative, meaning
                    // neither the preference nor the in-memory value held a reported time.
                    boolean firstRun = jMax < 0L;
                    ArrayList newRecords = new ArrayList<>();
                    for (Object item : records) {
                        long timestamp = ((ExitRecord) item).timestamp;
                        // Only records strictly newer than the watermark and with a positive
                        // timestamp are kept. A record whose time equals the watermark is
                        // therefore never reported twice.
                        if (timestamp > jMax && timestamp > 0L) {
                            newRecords.add(item);
                        }
                    }
                    // The records are sorted with comparator mode 2 before the first-run cut and
                    // with mode 1 after it. The cut uses one order, and the lines are emitted in
                    // the other.
                    List sortedDesc = ListConverters.sortedWith(new SortOrderComparator(2), newRecords);
                    // On the first run only the three most recent exits are reported
                    List limited = firstRun ? ListConverters.take(sortedDesc, 3) : sortedDesc;
                    List ordered = ListConverters.sortedWith(new SortOrderComparator(1), limited);
                    // The latest timestamp is taken over all new records, not only those kept by
                    // the cut. So on a first run, exits dropped by the three-record limit still
                    // move the watermark past them.
                    Iterator iterator = newRecords.iterator();
                    Long latest;
                    if (!iterator.hasNext()) {
                        latest = null;
                    } else {
                        latest = ((ExitRecord) iterator.next()).timestamp;
                        while (iterator.hasNext()) {
                            Long candidate = ((ExitRecord) iterator.next()).timestamp;
                            if (latest.compareTo(candidate) < 0) {
                                latest = candidate;
                            }
                        }
                    }
                    // The new watermark is the larger of the old one (0 on a first run) and the
                    // latest new time. For example, a first run with exits at 200, 300, 400 and
                    // 500 reports three of them and stores 500. With a watermark of 600 and no
                    // newer exits, it stays 600. A first run with no exits stores 0.
                    long jMax2 = Math.max(firstRun ? 0L : jMax, latest != null ? latest.longValue() : 0L);
                    TextPattern sanitizerPattern = LogSanitizer.URL_PATTERN;
                    ArrayList arrayList3 = new ArrayList<>();
                    // Each selected record yields one summary line. Records with reason 6 also add
                    // their trace lines straight after the summary.
                    for (ExitRecord record : (List<ExitRecord>) ordered) {
                        int reason = record.reason;
                        String level;
                        // Reasons 4, 5 and 6 (CRASH, CRASH_NATIVE, ANR) are logged as error.
                        // Reasons 1, 10, 11, 15 and 16 are logged as info. Every other code,
                        // including ones not named below, is logged as warn.
                        if (reason != 1) {
                            if (reason == 4 || reason == 5 || reason == 6) {
                                level = "error";
                            } else if (reason != 10 && reason != 11 && reason != 15 && reason != 16) {
                                level = "warn";
                            } else {
                                level = "info";
                            }
                        } else {
                            level = "info";
                        }
                        String description = record.description;
                        String sanitized;
                        // A null or blank description produces no desc= part at all.
                        if (description != null && !Strings.isBlank(description)) {
                            // Each CRLF pair is replaced first, so it becomes a single space
                            // rather than two. Then any remaining lone CR, LF or tab becomes a
                            // space, and the result is trimmed.
                            String collapsed = Strings.trim(Strings.replaceChar(Strings.replaceChar(Strings.replaceChar(Strings.replaceText(description, "\r\n", " "), '\r', ' '), '\n', ' '), '\t', ' ')).toString();
                            if (collapsed.length() == 0) {
                                sanitized = "";
                            } else {
                                // URLs are masked before the address scan, so address-like text
                                // inside a URL is already replaced by <url>.
                                String text = LogSanitizer.URL_PATTERN.replace(collapsed, "<url>");
                                // Mask IPv6 literals (with optional zone id) that are not part of a longer word
                                if (Strings.containsChar(':', text)) {
                                    int length = text.length();
                                    StringBuilder sb = new StringBuilder(length);
                                    int end = text.length();
                                    int i = 0;
                                    while (i < end) {
                                        char c = text.charAt(i);
                                        // An address run may start only where the previous
                                        // character is not a word character. This stops the scan
                                        // from cutting an address out of the middle of a longer
                                        // token.
                                        if (LogSanitizer.isAddressChar(c) && (i == 0 || !LogSanitizer.isWordChar(text.charAt(i - 1)))) {
                                            int runEnd = i;
                                            while (runEnd < end && LogSanitizer.isAddressChar(text.charAt(runEnd))) {
                                                runEnd++;
                                            }
                                            int tokenEnd = runEnd;
                                            // Trailing dots are left out of the token, so a
                                            // sentence-ending period is not taken as part of the
                                            // address. When the token is masked, i moves only to
                                            // zoneEnd, so the stripped dots are copied on the
                                            // following passes.
                                            while (tokenEnd > i && text.charAt(tokenEnd - 1) == '.') {
                                                tokenEnd--;
                                            }
                                            int zoneEnd;
                                            // A zone suffix is read only when no dots were
                                            // stripped and '%' follows directly. It may contain
                                            // ASCII letters, digits, '.', '_' and '-', because the
                                            // exclusive bounds ':', '{' and '[' end the ranges
                                            // 0–9, a–z and A–Z. An empty zone resets zoneEnd, so
                                            // the '%' is left in place.
                                            if (tokenEnd == runEnd && tokenEnd < end && text.charAt(tokenEnd) == '%') {
                                                int zoneStart = tokenEnd + 1;
                                                zoneEnd = zoneStart;
                                                while (zoneEnd < end) {
                                                    char zoneChar = text.charAt(zoneEnd);
                                                    if (!(('0' <= zoneChar && zoneChar < ':') || ('a' <= zoneChar && zoneChar < '{') || ('A' <= zoneChar && zoneChar < '[') || zoneChar == '.' || zoneChar == '_' || zoneChar == '-')) {
                                                        break;
                                                    }
                                                    zoneEnd++;
                                                }
                                                if (zoneEnd <= zoneStart) {
                                                    zoneEnd = tokenEnd;
                                                }
                                            } else {
                                                zoneEnd = tokenEnd;
                                            }
                                            // A word character directly after the token or zone
                                            // means the token is part of a longer word, so it is
                                            // not masked.
                                            boolean followedByWord = zoneEnd < end && LogSanitizer.isWordChar(text.charAt(zoneEnd));
                                            String token = text.substring(i, tokenEnd);
                                            // A token shorter than three characters or without a
                                            // colon is never masked here. This rules out a bare
                                            // "::" or a single colon.
                                            if (!followedByWord && token.length() >= 3 && Strings.containsChar(':', token)) {
                                                // The compressed form allows exactly one "::",
                                                // checked by searching again after the first match.
                                                // The head and tail must not both be empty, and the
                                                // groups counted on the two sides must total between
                                                // 1 and 7, because "::" stands for at least one zero
                                                // group. For example, with "fe80::1", the head
                                                // "fe80" and tail "1" would each count as one group,
                                                // giving 2, so the token becomes <ip>.
                                                int doubleColon = Strings.indexOf(token, "::", 0, false, 6);
                                                if (doubleColon >= 0) {
                                                    int afterColon = doubleColon + 2;
                                                    if (Strings.indexOf(token, "::", afterColon, false, 4) < 0) {
                                                        String head = token.substring(0, doubleColon);
                                                        String tail = token.substring(afterColon);
                                                        if (head.length() != 0 || tail.length() != 0) {
                                                            Integer headGroups = LogSanitizer.countAddressGroups(head, false);
                                                            if (headGroups != null) {
                                                                int headCount = headGroups;
                                                                Integer tailGroups = LogSanitizer.countAddressGroups(tail, true);
                                                                if (tailGroups != null) {
                                                                    int totalGroups = tailGroups.intValue() + headCount;
                                                                    if (1 <= totalGroups && totalGroups < 8) {
                                                                        sb.append("<ip>");
                                                                        i = zoneEnd;
                                                                        continue;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Without "::", the token is masked only when
                                                    // countAddressGroups reports exactly eight groups,
                                                    // the full uncompressed form.
                                                    Integer groups = LogSanitizer.countAddressGroups(token, true);
                                                    if (groups != null && groups.intValue() == 8) {
                                                        sb.append("<ip>");
                                                        i = zoneEnd;
                                                        continue;
                                                    }
                                                }
                                            }
                                            // A run that is not masked is copied whole, and the
                                            // scan skips past it. Positions inside the run are
                                            // therefore never tested again as possible address
                                            // starts.
                                            sb.append(text, i, runEnd);
                                            i = runEnd;
                                        } else {
                                            sb.append(c);
                                            i++;
                                        }
                                    }
                                    text = sb.toString();
                                }
                                // A second pattern pass replaces any remaining IP_PATTERN matches,
                                // after the manual scan has handled colon-separated forms.
                                sanitized = LogSanitizer.IP_PATTERN.replace(text, "<ip>");
                                // Long descriptions are cut to 500 characters and an ellipsis is
                                // added, so a 620-character text becomes 501 characters.
                                if (sanitized.length() > 500) {
                                    String truncated = sanitized.substring(0, 500);
                                    sanitized = truncated.concat("\u2026");
                                }
                            }
                        } else {
                            sanitized = "";
                        }
                        // The desc= part is added only when the sanitized text is non-empty. An
                        // empty or blank description leaves the line without it.
                        String descPart = sanitized.length() == 0 ? "" : " desc=".concat(sanitized);
                        String reasonName;
                        // Codes 0 to 16 map to fixed names. Any other code gets a name built by
                        // StringConcat.wrap from the number with "UNKNOWN(" and ")".
                        switch (reason) {
                            case 0:
                                reasonName = "UNKNOWN";
                                break;
                            case 1:
                                reasonName = "EXIT_SELF";
                                break;
                            case 2:
                                reasonName = "SIGNALED";
                                break;
                            case 3:
                                reasonName = "LOW_MEMORY";
                                break;
                            case 4:
                                reasonName = "CRASH";
                                break;
                            case 5:
                                reasonName = "CRASH_NATIVE";
                                break;
                            case 6:
                                reasonName = "ANR";
                                break;
                            case 7:
                                reasonName = "INITIALIZATION_FAILURE";
                                break;
                            case 8:
                                reasonName = "PERMISSION_CHANGE";
                                break;
                            case 9:
                                reasonName = "EXCESSIVE_RESOURCE_USAGE";
                                break;
                            case 10:
                                reasonName = "USER_REQUESTED";
                                break;
                            case 11:
                                reasonName = "USER_STOPPED";
                                break;
                            case 12:
                                reasonName = "DEPENDENCY_DIED";
                                break;
                            case 13:
                                reasonName = "OTHER";
                                break;
                            case 14:
                                reasonName = "FREEZER";
                                break;
                            case 15:
                                reasonName = "PACKAGE_STATE_CHANGE";
                                break;
                            case 16:
                                reasonName = "PACKAGE_UPDATED";
                                break;
                            default:
                                reasonName = StringConcat.wrap(reason, "UNKNOWN(", ")");
                                break;
                        }
                        String timeText = LogSanitizer.formatTimestamp(record.timestamp);
                        int status = record.status;
                        int importance = record.importance;
                        String importanceName;
                        // A known importance is shown with its number, so 100 gives
                        // "FOREGROUND(100)". An unknown value such as 250 is shown as "250" alone.
                        switch (importance) {
                            case 100:
                                importanceName = "FOREGROUND";
                                break;
                            case 125:
                                importanceName = "FOREGROUND_SERVICE";
                                break;
                            case 130:
                                importanceName = "PERCEPTIBLE_PRE_26";
                                break;
                            case 150:
                                importanceName = "TOP_SLEEPING_PRE_28";
                                break;
                            case 200:
                                importanceName = "VISIBLE";
                                break;
                            case 230:
                                importanceName = "PERCEPTIBLE";
                                break;
                            case 300:
                                importanceName = "SERVICE";
                                break;
                            case 325:
                                importanceName = "TOP_SLEEPING";
                                break;
                            case 350:
                                importanceName = "CANT_SAVE_STATE";
                                break;
                            case 400:
                                importanceName = "CACHED";
                                break;
                            case 500:
                                importanceName = "EMPTY";
                                break;
                            case 1000:
                                importanceName = "GONE";
                                break;
                            default:
                                importanceName = null;
                                break;
                        }
                        String importanceText = importanceName != null ? importanceName + "(" + importance + ")" : String.valueOf(importance);
                        long pss = record.pss;
                        long rss = record.rss;
                        // The finished line reads like "[exit] reason=CRASH time=… status=…
                        // importance=FOREGROUND(100) pss=…KB rss=…KB desc=…", with the desc part
                        // present only for a non-empty description.
                        StringBuilder builder = StringConcat.start("[exit] reason=", reasonName, " time=", timeText, " status=");
                        builder.append(status);
                        builder.append(" importance=");
                        builder.append(importanceText);
                        builder.append(" pss=");
                        builder.append(pss);
                        StringConcat.append(builder, "KB rss=", rss, "KB");
                        String line = builder.append(descPart).toString();
                        arrayList3.add(new DiagLine(level, line));
                        if (reason == 6) {
                            // Attach the ANR trace lines when the trace can be read
                            Object anrOutcome;
                            try {
                                Clock traceSupplier = record.traceSupplier;
                                // A missing supplier or a null stream gives no trace lines. If
                                // reading fails, the stream is closed with the read error kept as
                                // the primary throwable and then rethrown. The outer catch turns
                                // that into a failure outcome, so the summary line stays and only
                                // the trace lines are lost.
                                InputStream stream = traceSupplier == null ? null : (InputStream) traceSupplier.invoke();
                                if (stream == null) {
                                    anrOutcome = null;
                                } else {
                                    try {
                                        anrOutcome = LogSanitizer.readAnrTrace(stream);
                                    } catch (Throwable readError) {
                                        MiscUtils.closeSuppressing(stream, readError);
                                        throw readError;
                                    }
                                    stream.close();
                                }
                            } catch (Throwable th) {
                                anrOutcome = b_2.y(th);
                            }
                            if (anrOutcome instanceof ResultFailure) {
                                anrOutcome = null;
                            }
                            List anrLines = (List) anrOutcome;
                            if (anrLines == null) {
                                anrLines = Lists.EMPTY;
                            }
                            // Each trace line is added at warn level with an "[exit] [anr] "
                            // prefix, directly after its summary line.
                            for (String anrLine : (List<String>) anrLines) {
                                String anrText = StringConcat.join("[exit] [anr] ", anrLine);
                                arrayList3.add(new DiagLine("warn", anrText));
                            }
                        }
                    }
                    // Exit lines go first, so they come before any pending-report lines in the
                    // final list.
                    arrayList.addAll(arrayList3);
                    // The new watermark is handed on through seekState. The flag is true whenever
                    // it differs from the persisted value, even if no new exits were found. For
                    // example, persisted 1000 and submitted 1500 with no new records give 1500, so
                    // the flag is true.
                    seekState.value = jMax2;
                    bypassState.value = jMax2 != lastExitMs;
                }
                Object pendingOutcome;
                try {
                    // Pending reports are read on every SDK level. Any failure in reading them is
                    // treated the same as having no pending reports.
                    pendingOutcome = eventBridge.readPendingReports();
                } catch (Throwable th) {
                    pendingOutcome = b_2.y(th);
                }
                List pendingReports = (List) (pendingOutcome instanceof ResultFailure ? Lists.EMPTY : pendingOutcome);
                ArrayList arrayList4 = new ArrayList<>();
                // Each page holds a report id and its lines. The lines are cast to DiagLine
                // further down, so every element must be a DiagLine.
                for (ChunkPage chunkPage : (List<ChunkPage>) pendingReports) {
                    String reportId = (String) chunkPage.first;
                    List reportLines = (List) chunkPage.second;
                    boolean contains;
                    synchronized (HangReportStore.LOCK) {
                        contains = HangReportStore.submittedReportIds.contains(reportId);
                    }
                    // An id already in submittedReportIds is deleted from the bridge and its lines
                    // are skipped. A failed delete is ignored, so the report is checked again on
                    // the next run.
                    if (contains) {
                        try {
                            eventBridge.deleteReport(reportId);
                        } catch (Throwable th) {
                            b_2.y(th);
                        }
                        continue;
                    }
                    // Only reports not yet submitted contribute their id and lines to the update.
                    arrayList4.add(reportId);
                    arrayList.addAll(reportLines);
                }
                // Each DiagLine becomes a two-entry map with the keys "level" and "line", in list
                // order.
                int capacity = CollectionUtils.initialCapacity(arrayList);
                ArrayList arrayList5 = new ArrayList<>(capacity);
                int size = arrayList.size();
                int index = 0;
                while (index < size) {
                    ChunkPage[] pairs = new ChunkPage[2];
                    DiagLine diagLine = (DiagLine) arrayList.get(index);
                    index++;
                    pairs[0] = new ChunkPage("level", diagLine.level);
                    pairs[1] = new ChunkPage("line", diagLine.line);
                    arrayList5.add(MapUtils.mapOf(pairs));
                }
                // All results are handed to the main handler. This worker thread does no further
                // work with the preferences, the callback adapter or the bridge after this point.
                HangReportStore.mainHandler.post(new CacheStateUpdater(bypassState, arrayList4, callbackAdapter, arrayList5, seekState, sharedPreferences, eventBridge));
                return;
            case 10:
                // Cases 10 and 11 pass their three arguments straight to static handlers on
                // MainActivity.
                MainActivity.handleUri((MainActivity) this.first, (Uri) this.second, (PlatformResult) this.third);
                return;
            case 11:
                MainActivity.handleResult((MainActivity) this.first, (PlatformResult) this.second, (Map) this.third);
                return;
            // Case 12 returns each non-null bitmap to the player's pool. Either slot may be null,
            // and then it is skipped.
            case 12:
                Bitmap bitmap = (Bitmap) this.first;
                SessionPlayer sessionPlayer = (SessionPlayer) this.second;
                Bitmap bitmap2 = (Bitmap) this.third;
                if (bitmap != null) {
                    sessionPlayer.bitmapPool.release(bitmap);
                }
                if (bitmap2 != null) {
                    sessionPlayer.bitmapPool.release(bitmap2);
                }
                return;
            // Case 13 reads both holders when the task runs, not when it was built, so it uses any
            // values written to them in between.
            case 13:
                SessionPlayer sessionPlayer2 = (SessionPlayer) this.first;
                SeekState seekState2 = (SeekState) this.second;
                IntRef intRef = (IntRef) this.third;
                sessionPlayer2.update(seekState2.value, intRef.value);
                return;
            // Case 14 copies the result of a finished source future into a target future.
            // MiscUtils.getDone is called on the source, so the source must already be done.
            // Cancellation becomes cancel(false) on the target. An ExecutionException passes on
            // its cause, or the exception itself when the cause is null. A RuntimeException or
            // Error from getDone becomes the target's exception.
            case 14:
                PendingFuture sourceFuture = (PendingFuture) this.first;
                FutureBase targetFuture = (SettableFutureImpl) this.second;
                Transform transform = (Transform) this.third;
                Object sourceValue;
                try {
                    sourceValue = MiscUtils.getDone(sourceFuture);
                } catch (CancellationException e) {
                    targetFuture.cancel(false);
                    return;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    targetFuture.setException(cause != null ? cause : e);
                    return;
                } catch (RuntimeException e) {
                    targetFuture.setException(e);
                    return;
                } catch (Error e) {
                    targetFuture.setException(e);
                    return;
                }
                try {
                    // A throwable from the transform also fails the target, so the target always
                    // ends up completed, failed or cancelled.
                    targetFuture.set(transform.apply(sourceValue));
                } catch (Throwable th) {
                    targetFuture.setException(th);
                }
                return;
            // Case 15 skips all work if the result future is already cancelled. Otherwise it runs
            // the action and then links the result future to the session future. A throwable from
            // either step becomes the result future's exception.
            case 15:
                FutureBase resultFuture = (SettableFutureImpl) this.first;
                DeferredAction deferredAction = (DeferredAction) this.second;
                SessionFuture sessionFuture = (SessionFuture) this.third;
                try {
                    if (!(resultFuture.state instanceof CancelledState)) {
                        deferredAction.run();
                        resultFuture.setFuture(sessionFuture);
                    }
                } catch (Throwable th) {
                    resultFuture.setException(th);
                }
                return;
            // Case 16 updates the queue tracker. The playing period is the first queue entry, and
            // the reading period is set only when the queue is non-empty. The current period is
            // recomputed only while it is null. The timelines are refreshed every time, whatever
            // the queue contents.
            case 16:
                AnalyticsHolder analyticsHolder = (AnalyticsHolder) this.first;
                ReadOnlyListBuilder queueBuilder = (ReadOnlyListBuilder) this.second;
                PeriodId readingPeriod = (PeriodId) this.third;
                EventCollector analyticsCollector = analyticsHolder.analytics;
                ArrayReadOnlyList queue = queueBuilder.build();
                QueueTracker queueTracker = analyticsCollector.queueTracker;
                PlayerApi playerApi = analyticsCollector.player;
                queueTracker.queue = ReadOnlyList.copyOf(queue);
                if (!queue.isEmpty()) {
                    queueTracker.playingPeriod = (PeriodId) queue.get(0);
                    queueTracker.readingPeriod = readingPeriod;
                }
                if ((PeriodId) queueTracker.currentPeriod == null) {
                    queueTracker.currentPeriod = QueueTracker.findCurrent(playerApi, (ReadOnlyList) queueTracker.queue, (PeriodId) queueTracker.playingPeriod, (PeriodInfo) queueTracker.period);
                }
                queueTracker.updateTimelines(playerApi.currentTimeline());
                return;
            // Cases 17 and 18 take the window index and period id from a Pair instead of an entry
            // object, and forward to the owner's event listener.
            case 17:
                SourceEventForwarder forwarder = (SourceEventForwarder) this.first;
                Pair pair = (Pair) this.second;
                LoadData loadData = (LoadData) this.third;
                forwarder.owner.eventListener.onLoadData((Integer) pair.first, (PeriodId) pair.second, loadData);
                return;
            case 18:
                SourceEventForwarder errorForwarder = (SourceEventForwarder) this.first;
                Pair errorPair = (Pair) this.second;
                Exception loadError = (Exception) this.third;
                errorForwarder.owner.eventListener.onError((Integer) errorPair.first, (PeriodId) errorPair.second, loadError);
                return;
            // Case 19 is the audio counterpart of case 3 and follows the same order: the format is
            // stored first, then the event is sent.
            case 19:
                AudioEventDispatcher audioDispatcher = (AudioEventDispatcher) this.first;
                MediaFormat audioFormat = (MediaFormat) this.second;
                ReuseEvaluation audioEvaluation = (ReuseEvaluation) this.third;
                AudioEventListener audioListener = audioDispatcher.listener;
                String audioPlatformTag = Platform.tag;
                PlayerImpl audioPlayer = ((PlayerListener) audioListener).player;
                audioPlayer.audioFormat = audioFormat;
                EventCollector audioCollector = audioPlayer.analytics;
                EventTime audioEventTime = audioCollector.currentEventTime();
                audioCollector.sendEvent(audioEventTime, 1009, new FormatChangedEvent(audioEventTime, audioFormat, audioEvaluation, 1));
                return;
            // Case 20 puts the callback posting and the counter update in finally, so they run
            // even if flush or release throws. The callback is posted only while the handler's
            // looper thread is alive.
            case 20:
                AudioTrack audioTrack = (AudioTrack) this.first;
                Handler handler = (Handler) this.second;
                ReleaseCallback releaseCallback = (ReleaseCallback) this.third;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new TaskRunnable(23, releaseCallback));
                    }
                    // The pending count is decremented under releaseLock. When it reaches zero,
                    // the shared executor is shut down and cleared, so a later release finds it
                    // null.
                    synchronized (AudioReleaser.releaseLock) {
                        if (--AudioReleaser.pendingReleaseCount == 0) {
                            ExecutorService releaseExecutor = AudioReleaser.releaseExecutor;
                            releaseExecutor.shutdown();
                            AudioReleaser.releaseExecutor = null;
                        }
                    }
                }
                return;
            // Case 21 routes a media button press. It dispatches the key event directly when the
            // session can handle it for this controller; otherwise it sends a command through the
            // legacy stub for the controller's remote user. The pending field is cleared in both
            // branches.
            case 21:
                MediaButtonHandler buttonHandler = (MediaButtonHandler) this.first;
                ControllerEntry controller = (ControllerEntry) this.second;
                KeyEvent keyEvent = (KeyEvent) this.third;
                SessionCore sessionCore = buttonHandler.session;
                if (sessionCore.canHandleDirectly(controller)) {
                    sessionCore.dispatchKeyEvent(keyEvent, false, false);
                } else {
                    LegacyStub legacyStub = sessionCore.legacyStub;
                    RemoteUser remoteUser = controller.remoteUser;
                    legacyStub.dispatchCommand(1, new StubAction(legacyStub, 8), remoteUser, true);
                }
                buttonHandler.pending = null;
                return;
            // The default case broadcasts the callback to the session's callbacks only while the
            // session is not released, so a released session gets no notifications.
            default:
                SessionCore notifyingSession = (SessionCore) this.first;
                SessionCallback callback = (SessionCallback) this.third;
                if (!notifyingSession.isReleased()) {
                    CallbackSet callbackSet = notifyingSession.callbacks;
                    ListenerUtil.broadcast(callbackSet, callback);
                }
                return;
        }
    }
}
