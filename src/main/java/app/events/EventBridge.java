/*
 * Adapts one held object, `target`, to many callback, factory and parser interfaces, so each
 * method first casts `target` to the type it needs. Built with a directory `File`, it stores hang
 * logs: `writeHang` writes a temp file, renames it to a `.log` and then prunes old logs, while
 * `readHangs` deletes leftover temp files and parses each log back into lines. Built with an
 * `MkvExtractor`, it handles unsigned and binary elements and keeps block progress in the
 * extractor's fields between calls. Other roles forward audio renderer events to a handler,
 * delegate to a message dispatcher or value store, or build a header multimap from a lazily
 * created map.
 */
package app.events;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import app.dispatch.TaskRunnable;
import app.subtitle.ass.DeferredCall;

import audio.AudioRenderer;
import audio.AudioSinkListener;
import audio.ErrorEventTask;
import audio.SessionHolder;
import audio.SkipSilenceTask;
import audio.TrackConfig;
import audio.TrackConfigTask;

import builders.MapBuilder;

import callbacks.Callback;

import collections.EmptyList;
import collections.ListConverters;

import coroutines.SuspendLambda;

import datasource.BaseDataSource;
import datasource.DataSource;
import datasource.DataSourceFactory;
import datasource.DefaultSource;

import datastore.prefs.PreferencesEditCoroutine;

import engine.MessageDispatcher;

import extractor.EncryptionData;
import extractor.ExtractorInput;
import extractor.ImageDecodeInfo;

import flow.DataFlow;

import formats.ReadResult;

import imaging.HeaderListener;

import io.telrivo.player.ByteCountingListener;
import io.telrivo.player.DiagLine;
import io.telrivo.player.SortOrderComparator;

import iohelpers.ComparisonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import joining.PairJoiner;

import kotlinrt.Intrinsics;

import media.ColorMapping;
import media.ParsingException;
import media.PendingChunk;

import mediautil.MediaLog;
import mediautil.PipelineMode;

import messaging.MessageHandler;
import messaging.Messenger;
import messaging.QueueOptions;
import messaging.Reply;

import mkv.MkvExtractor;
import mkv.MkvTrack;
import mkv.VarintReader;

import multimap.Checks;
import multimap.EmptySeqMultimap;
import multimap.EntrySetView;
import multimap.ImmutableSeq;
import multimap.LinkedMap;
import multimap.PlayerHost;
import multimap.SeqBuilder;
import multimap.SeqBuilderBase;
import multimap.SeqCursor;
import multimap.SeqMultimap;

import outcomes.ChunkPage;
import outcomes.DecodeFailure;

import playback.PlayerWakeupListener;
import playback.WakeupListener;

import runnables.UnderrunTask;

import store.ValueStore;

import subtitles.CueSource;

import tasks.TaskQueue;

import text.SplitIterator;
import text.SplitStrategy;

import textutil.Strings;

import worker.TaskHost;

/**
 * One instance serves only the interfaces that match the runtime type of `target`; calling a
 * method meant for another role fails with a `ClassCastException`.
 */
public class EventBridge implements BridgeContract, ValueStore, CueSource, Callback, Messenger, DataSourceFactory, SplitStrategy, AudioSinkListener {
    /**
     * The only state. Its type is set by the chosen constructor, except in `addEntry`, which may
     * replace null with a new map.
     */
    public Object target;

    /**
     * Accepts any object regardless of the parameter name; nothing is checked until a method casts
     * it.
     */
    public EventBridge(Object decoderFactories) {
        target = decoderFactories;
    }

    // Digits, '#' or '*'.
    public static boolean isDialChar(int c) {
        // Compares `c` against ASCII codes 48–57, 35 and 42, so `'7'` gives true and `'A'` (65)
        // gives false.
        return 48 <= c && c <= 57 || c == 35 || c == 42;
    }

    /**
     * Decodes through `ImageDecoder`, which needs API 28 or later, and passes a `HeaderListener`
     * built on this bridge. An `IOException` is logged and turned into a null return, so callers
     * must handle null.
     */
    public Bitmap decodeImage(ByteBuffer buffer, ImageDecodeInfo options) {
        ImageDecoder.Source src = ImageDecoder.createSource(buffer);
        try {
            return ImageDecoder.decodeBitmap(src, new HeaderListener(this));
        } catch (IOException e) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
            return null;
        }
    }

    /**
     * `target` must be the log directory. The two deletes sit in separate try blocks, so a failure
     * on the `.log` still lets the `.tmp` be removed. The method locks the same monitor as
     * `readHangs` and `writeHang`.
     */
    public synchronized void deleteHang(String hangId) {
        Intrinsics.checkNotNullParameter(hangId, "hangId");
        //noinspection ResultOfMethodCallIgnored
        try { new File((File) target, "hang_" + hangId + ".log").delete(); } catch (Throwable th) { android.support.v4.media.session.b_2.y(th); }
        //noinspection ResultOfMethodCallIgnored
        try { new File((File) target, "hang_" + hangId + ".tmp").delete(); } catch (Throwable th) { android.support.v4.media.session.b_2.y(th); }
    }

    // Handles Matroska elements that carry an unsigned integer value.
    public void handleUnsignedElement(long value, int id) throws ParsingException {
        MkvExtractor parser = (MkvExtractor) target;
        switch (id) {
            case 131:
                // Maps raw values 1→2, 2→1, 17→3 and 33→5. Any other value sets the type to -1
                // instead of leaving the field unchanged.
                int trackType = (int) value;
                if (trackType == 1) { parser.assertInTrackEntry(id); parser.currentTrack.type = 2; return; }
                if (trackType == 2) { parser.assertInTrackEntry(id); parser.currentTrack.type = 1; return; }
                if (trackType == 17) { parser.assertInTrackEntry(id); parser.currentTrack.type = 3; return; }
                if (trackType != 33) { parser.assertInTrackEntry(id); parser.currentTrack.type = -1; return; }
                parser.assertInTrackEntry(id); parser.currentTrack.type = 5; return;
            case 136:
                parser.assertInTrackEntry(id);
                // True only for exactly 1, so a value of 2 gives false.
                parser.currentTrack.flagDefault = value == 1;
                return;
            case 155:
                // Stored after conversion through `scaleTimecodeToUs`, not as the raw value.
                parser.blockDurationUs = parser.scaleTimecodeToUs(value);
                return;
            case 159:
                parser.assertInTrackEntry(id);
                parser.currentTrack.channelCount = (int) value;
                return;
            case 176:
                parser.assertInTrackEntry(id);
                parser.currentTrack.width = (int) value;
                return;
            case 179:
                // When `skipCues` is set, `break` leaves the switch and reaches the end of the
                // method, so the value is dropped and no cue assertion runs.
                if (!parser.skipCues) { parser.assertInCues(id); parser.cueTimeUs = parser.scaleTimecodeToUs(value); return; }
                break;
            case 186:
                parser.assertInTrackEntry(id);
                parser.currentTrack.height = (int) value;
                return;
            case 215:
                parser.assertInTrackEntry(id);
                parser.currentTrack.number = (int) value;
                return;
            case 231:
                parser.clusterTimecodeUs = parser.scaleTimecodeToUs(value);
                return;
            case 238:
                parser.blockAddId = (int) value;
                return;
            case 240:
                // Written only while the field still holds -1, so the first value seen wins and
                // later ones are ignored until something resets it.
                if (!parser.skipCues) { parser.assertInCues(id); if (parser.cueRelativePosition == -1) { parser.cueRelativePosition = value; } return; }
                break;
            case 241:
                if (!parser.skipCues) { parser.assertInCues(id); if (parser.cueClusterPosition == -1) { parser.cueClusterPosition = value; } return; }
                break;
            case 247:
                if (!parser.skipCues) { parser.assertInCues(id); parser.cueTrackNumber = (int) value; return; }
                break;
            case 251:
                // Only the element's presence matters here; `value` is not read.
                parser.blockHasReferenceBlock = true;
                return;
            case 16871:
                parser.assertInTrackEntry(id);
                parser.currentTrack.blockAddIdType = (int) value;
                return;
            case 16980:
                // These version and algorithm checks return for the single accepted value and
                // otherwise throw a `ParsingException` that includes the rejected value, which
                // stops parsing.
                if (value == 3) return;
                throw ParsingException.create(null, "ContentCompAlgo " + value + " not supported");
            case 17029:
                // A range check: both 1 and 2 pass, while 0 or 3 throws.
                if (value >= 1 && value <= 2) return;
                throw ParsingException.create(null, "DocTypeReadVersion " + value + " not supported");
            case 17143:
                if (value == 1) return;
                throw ParsingException.create(null, "EBMLReadVersion " + value + " not supported");
            case 18401:
                if (value == 5) return;
                throw ParsingException.create(null, "ContentEncAlgo " + value + " not supported");
            case 18408:
                if (value == 1) return;
                throw ParsingException.create(null, "AESSettingsCipherMode " + value + " not supported");
            case 20529:
                if (value == 0) return;
                throw ParsingException.create(null, "ContentEncodingOrder " + value + " not supported");
            case 20530:
                if (value == 1) return;
                throw ParsingException.create(null, "ContentEncodingScope " + value + " not supported");
            case 21420:
                // Turned into an absolute position by adding the segment content start; for
                // example, value 100 with content at 4000 gives 4100.
                parser.seekEntryPosition = value + parser.segmentContentPosition;
                return;
            case 21432:
                int stereoMode = (int) value;
                parser.assertInTrackEntry(id);
                // Maps 0→0, 1→2, 3→1 and 15→3. Any other value leaves `stereoMode` unchanged,
                // unlike the track type case.
                if (stereoMode == 0) { parser.currentTrack.stereoMode = 0; return; }
                if (stereoMode == 1) { parser.currentTrack.stereoMode = 2; return; }
                if (stereoMode == 3) { parser.currentTrack.stereoMode = 1; return; }
                if (stereoMode != 15) return;
                parser.currentTrack.stereoMode = 3;
                return;
            case 21680:
                parser.assertInTrackEntry(id);
                parser.currentTrack.displayWidth = (int) value;
                return;
            case 21682:
                parser.assertInTrackEntry(id);
                parser.currentTrack.displayUnit = (int) value;
                return;
            case 21690:
                parser.assertInTrackEntry(id);
                parser.currentTrack.displayHeight = (int) value;
                return;
            case 21930:
                parser.assertInTrackEntry(id);
                parser.currentTrack.flagForced = value == 1;
                return;
            case 21938:
                parser.assertInTrackEntry(id);
                MkvTrack track = parser.currentTrack;
                // Setting a bit depth also marks the track as having color info.
                track.hasColorInfo = true;
                track.bitsPerChannel = (int) value;
                return;
            case 21945:
                int colorRange = (int) value;
                parser.assertInTrackEntry(id);
                // Maps 1→2 and 2→1; other values leave the field as it was. This case does not set
                // `hasColorInfo`.
                if (colorRange == 1) { parser.currentTrack.colorRange = 2; return; }
                if (colorRange != 2) return;
                parser.currentTrack.colorRange = 1;
                return;
            case 21946:
                parser.assertInTrackEntry(id);
                // A result of -1 means no mapping was found, and the current `colorTransfer` is
                // kept.
                int colorTransfer = ColorMapping.transferFromIso((int) value);
                if (colorTransfer != -1) {
                    parser.currentTrack.colorTransfer = colorTransfer;
                    return;
                }
                return;
            case 21947:
                parser.assertInTrackEntry(id);
                // `hasColorInfo` is set before the mapping, so it stays true even when the color
                // space value is unknown.
                parser.currentTrack.hasColorInfo = true;
                int colorSpace = ColorMapping.colorSpaceFromIso((int) value);
                if (colorSpace != -1) {
                    parser.currentTrack.colorSpace = colorSpace;
                    return;
                }
                return;
            case 21948:
                parser.assertInTrackEntry(id);
                parser.currentTrack.maxContentLuminance = (int) value;
                return;
            case 21949:
                parser.assertInTrackEntry(id);
                parser.currentTrack.maxFrameAverageLuminance = (int) value;
                return;
            case 21998:
                parser.assertInTrackEntry(id);
                parser.currentTrack.maxBlockAdditionId = (int) value;
                return;
            case 22186:
                parser.assertInTrackEntry(id);
                parser.currentTrack.codecDelayNs = value;
                return;
            case 22203:
                parser.assertInTrackEntry(id);
                parser.currentTrack.seekPreRollNs = value;
                return;
            case 25188:
                parser.assertInTrackEntry(id);
                parser.currentTrack.audioBitDepth = (int) value;
                return;
            case 30114:
                parser.discardPadding = value;
                return;
            case 30321:
                int projectionType = (int) value;
                parser.assertInTrackEntry(id);
                // Values 0–3 are copied unchanged; any other value is ignored.
                if (projectionType == 0) { parser.currentTrack.projectionType = 0; return; }
                if (projectionType == 1) { parser.currentTrack.projectionType = 1; return; }
                if (projectionType == 2) { parser.currentTrack.projectionType = 2; return; }
                if (projectionType != 3) return;
                parser.currentTrack.projectionType = 3;
                return;
            case 2352003:
                parser.assertInTrackEntry(id);
                parser.currentTrack.defaultSampleDurationNs = (int) value;
                return;
            case 2807729:
                parser.timecodeScale = value;
                return;
            default:
                return;
        }
    }

    /**
     * `target` must be a `TaskHost`. The chunk is wrapped and handed to its executor, so it runs
     * asynchronously rather than on the caller's thread.
     */
    public void postTask(PendingChunk pendingChunk) {
        ((TaskHost) target).executor.execute(new TaskRunnable(26, this, pendingChunk));
    }

    // Keeps only the five newest hang logs.
    public void pruneOldHangs() {
        // A null from `listFiles`, when the directory is missing or unreadable, is treated as
        // empty. Only regular files named `hang_…log` are counted, so `.tmp` files never count
        // toward the limit.
        File logDir = (File) target;
        File[] allPaths = logDir.listFiles();
        if (allPaths == null) allPaths = new File[0];
        ArrayList logFiles = new ArrayList();
        for (File f : allPaths) {
            if (f.isFile()) {
                String name = f.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (Strings.startsWith(name, "hang_", false)) {
                    String fileName = f.getName();
                    Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
                    if (Strings.endsWith(fileName, ".log", false)) logFiles.add(f);
                }
            }
        }
        // `size` is the number of files above five. With 8 logs, the first 3 in the comparator's
        // order are deleted; with 5 or fewer, nothing is.
        List sorted = ListConverters.sortedWith(new SortOrderComparator(3), logFiles);
        int size = sorted.size() - 5;
        if (size > 0) {
            List<File> toDelete = (List<File>) ListConverters.take(sorted, size);
            for (File f : toDelete) {
                // Each delete is guarded separately, so one failure does not stop the rest.
                try {
                    f.delete();
                } catch (Throwable th) {
                    android.support.v4.media.session.b_2.y(th);
                }
            }
        }
    }

    /**
     * `target` must be a `LinkedMap` or null, and null is replaced by a new map on first use.
     * Values for a key go into a builder sized for 4 and keep insertion order. Duplicate values
     * are kept.
     */
    public void addEntry(String key, String value) {
        // Runs before any map work, so a rejected entry leaves `target` unchanged.
        Checks.checkEntryNotNull(key, value);
        LinkedMap map = (LinkedMap) target;
        if (map == null) {
            map = LinkedMap.create();
            target = map;
        }
        SeqBuilderBase values = (SeqBuilderBase) map.get(key);
        if (values == null) {
            SeqCursor emptyCursor = ImmutableSeq.EMPTY_CURSOR;
            Checks.checkNonnegative(4, "expectedSize");
            values = new SeqBuilder(4);
            // Reads `target` again; by this point it holds the map set above.
            LinkedMap current = (LinkedMap) target;
            if (current == null) {
                current = LinkedMap.create();
                target = current;
            }
            current.put(key, values);
        }
        values.add(value);
    }

    /**
     * A missing directory gives an empty list. Otherwise temp files are removed first, then the
     * `hang_…log` files are parsed in the order of comparator 4. Logs that yield no entries are
     * deleted instead of returned.
     */
    public synchronized List readHangs() {
        if (!((File) target).exists()) return EmptyList.INSTANCE;

        // Listed once and used for both passes. The deleted `.tmp` names never match the `.log`
        // filter, so the second pass is unaffected.
        File[] files = ((File) target).listFiles();
        if (files == null) files = new File[0];

        for (File f : files) {
            String name = f.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // Any `.tmp` here is left over from an unfinished `writeHang`, whose rename did not
            // happen.
            if (Strings.endsWith(name, ".tmp", false)) {
                try { f.delete(); } catch (Throwable th) { android.support.v4.media.session.b_2.y(th); }
            }
        }

        ArrayList logs = new ArrayList();
        for (File f : files) {
            if (f.isFile()) {
                String name = f.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (Strings.startsWith(name, "hang_", false)) {
                    String fileName = f.getName();
                    Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
                    if (Strings.endsWith(fileName, ".log", false)) logs.add(f);
                }
            }
        }

        List newestFirst = ListConverters.sortedWith(new SortOrderComparator(4), logs);
        ArrayList out = new ArrayList();
        for (File f : (List<File>) newestFirst) {
            String fname = f.getName();
            Intrinsics.checkNotNullExpressionValue(fname, "getName(...)");
            // The id is the file name without the prefix and suffix, so `hang_abc.log` gives
            // `abc`. This is the same id that `writeHang` and `deleteHang` take.
            String hangId = Strings.removeSuffix(Strings.removePrefix(fname, "hang_"), ".log");

            Object opt;
            try {
                Charset charset = StandardCharsets.UTF_8;
                Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
                ArrayList lines = android.support.v4.media.session.b_2.P(f);
                ArrayList entries = new ArrayList();
                for (Object obj : lines) {
                    String line = (String) obj;
                    int tab = Strings.indexOf(line, '\t', 0, 6);
                    DiagLine parsed = null;
                    // A line is kept only if its tab comes after at least one character and is
                    // followed by text. `INFO\tstarted` becomes level `INFO` and text `started`,
                    // while `\tx` and `INFO\t` are dropped.
                    if (tab > 0 && tab + 1 < line.length()) {
                        String level = line.substring(0, tab);
                        Intrinsics.checkNotNullExpressionValue(level, "substring(...)");
                        String text = line.substring(tab + 1);
                        Intrinsics.checkNotNullExpressionValue(text, "substring(...)");
                        parsed = new DiagLine(level, text);
                    }
                    if (parsed != null) entries.add(parsed);
                }
                opt = entries;
            } catch (Throwable th) {
                opt = android.support.v4.media.session.b_2.y(th);
            }

            Object empty = EmptyList.INSTANCE;
            // When `opt` is a `DecodeFailure` it becomes the empty list, so the log is handled
            // like an empty one below.
            if (opt instanceof DecodeFailure) opt = empty;
            List entries = (List) opt;
            // An empty result deletes the file, so a log with no parsable lines is not offered
            // again on the next read.
            if (!entries.isEmpty()) {
                out.add(new ChunkPage(hangId, entries));
            } else {
                try { f.delete(); } catch (Throwable th) { android.support.v4.media.session.b_2.y(th); }
            }
        }
        return out;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    // Writes to a temporary file first, then renames it over the log file.
    public synchronized void writeHang(String hangId, List entries) throws IOException {
        Intrinsics.checkNotNullParameter(hangId, "hangId");
        Intrinsics.checkNotNullParameter(entries, "lines");
        // Creates the directory on first write. `listFiles` and `exists` in the other methods rely
        // on it being there.
        if (!((File) target).exists()) ((File) target).mkdirs();

        File tmp = new File((File) target, "hang_" + hangId + ".tmp");
        File real = new File((File) target, "hang_" + hangId + ".log");

        FileOutputStream os = new FileOutputStream(tmp);
        try {
            StringBuilder sb = new StringBuilder();
            for (Object next : entries) {
                DiagLine it = (DiagLine) next;
                // Carriage returns and newlines in the text become spaces. This keeps each entry
                // on one line, because `readHangs` parses line by line; for example, `a\nb` is
                // stored as `a b`.
                String line = Strings.replace(it.line, '\r', ' ');
                String clean = Strings.replace(line, '\n', ' ');
                sb.append(it.level);
                sb.append('\t');
                sb.append(clean);
                sb.append('\n');
            }
            String body = sb.toString();
            Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
            Charset charset = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
            byte[] bytes = body.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            os.write(bytes);
            os.flush();
            // Asks the OS to sync the file to storage before the rename. A failure of this step is
            // caught and does not abort the write.
            try { os.getFD().sync(); } catch (Throwable th) {
                android.support.v4.media.session.b_2.y(th);
            }
        } catch (Throwable th) {
            // On any error, the stream is closed through `closeFinally` with that error and the
            // error is rethrown. The rename and prune below then do not run.
            try {
                throw th;
            } finally {
                ComparisonUtils.closeFinally(os, th);
            }
        }
        os.close();

        // If the rename fails, the existing `.log` is deleted and the rename is tried once more.
        // If that also fails, the temp file is removed so no stray `.tmp` stays behind.
        if (!tmp.renameTo(real)) {
            //noinspection ResultOfMethodCallIgnored
            real.delete();
            if (!tmp.renameTo(real)) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }

        // Runs inside this synchronized method, so pruning does not overlap with another read or
        // write on the same instance.
        pruneOldHangs();
    }

    @Override
    public int findSeekIndex(long positionUs) {
        // Returns 0 for negative positions and -1 for any position of 0 or more; for example, -5
        // gives 0 and 0 gives -1.
        return positionUs < 0 ? 0 : -1;
    }

    @Override
    public void onAudioPositionAdvancing(long positionUs) {
        // The flag is set before posting. When the dispatcher has no handler, the flag is still
        // set but no event is delivered.
        AudioRenderer renderer = (AudioRenderer) target;
        renderer.hasReportedAudioPositionAdvancing = true;
        SessionHolder sessionHolder = renderer.eventDispatcher;
        Handler handler = sessionHolder.handler;
        // Posting moves delivery onto the handler's thread instead of the audio thread that called
        // this.
        if (handler != null) handler.post(new DeferredCall(sessionHolder, positionUs, 2));
    }

    @Override
    public void createCodec(String channel, MessageHandler handler, TaskQueue taskQueue) {
        ((MessageDispatcher) target).createCodec(channel, handler, taskQueue);
    }

    @Override
    public void onCapabilitiesChanged() {
        ((AudioRenderer) target).onRendererCapabilitiesChanged();
    }

    @Override
    public void onSkipSilence() {
        ((AudioRenderer) target).hasPendingReportedSkippedSilence = true;
    }

    @Override
    public void onSinkError(Exception exc) {
        // The error is logged on every call, even when there is no handler to deliver it.
        MediaLog.error("MediaCodecAudioRenderer", "Audio sink error", exc);
        AudioRenderer renderer = (AudioRenderer) target;
        SessionHolder sessionHolder = renderer.eventDispatcher;
        Handler handler = sessionHolder.handler;
        if (handler != null) handler.post(new ErrorEventTask(sessionHolder, exc, 1));
    }

    @Override
    public void onDiscontinuity() {
        ((AudioRenderer) target).onPositionDiscontinuity();
    }

    @Override
    public void onDecoderInitialized(TrackConfig config) {
        AudioRenderer renderer = (AudioRenderer) target;
        SessionHolder sessionHolder = renderer.eventDispatcher;
        Handler handler = sessionHolder.handler;
        // Uses the same task type as `onAudioUnderrun` but with a different last argument.
        if (handler != null) handler.post(new TrackConfigTask(sessionHolder, config, 0));
    }

    @Override
    public void onWakeup() {
        WakeupListener wakeupListener = ((AudioRenderer) target).getWakeupListener();
        // Does nothing when no wakeup listener is set. Otherwise it marks the listener's player
        // with `sleepRequested`.
        if (wakeupListener != null) ((PlayerWakeupListener) wakeupListener).player.sleepRequested = true;
    }

    @Override
    public long getPeriodOffset(int index) {
        // Any index returns an offset of 0.
        boolean isFirst = index == 0;
        android.support.v4.media.session.b_2.h(isFirst);
        return 0L;
    }

    @Override
    public Iterator iterator(MapBuilder splitter, CharSequence sequence) {
        // This bridge is passed as the strategy, so splitting goes through this instance's
        // `iterator` role.
        return new SplitIterator(this, splitter, sequence, 0);
    }

    @Override
    public void onAudioUnderrun(TrackConfig localCounters) {
        AudioRenderer renderer = (AudioRenderer) target;
        SessionHolder sessionHolder = renderer.eventDispatcher;
        Handler handler = sessionHolder.handler;
        if (handler != null) handler.post(new TrackConfigTask(sessionHolder, localCounters, 1));
    }

    @Override
    public void onWakeupRelease() {
        WakeupListener wakeupListener = ((AudioRenderer) target).getWakeupListener();
        // Calls `wake()` only when a wakeup listener is set.
        if (wakeupListener != null) ((PlayerWakeupListener) wakeupListener).wake();
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        AudioRenderer renderer = (AudioRenderer) target;
        // `LoudnessCodecController` exists only from API 35, so the SDK check must come before the
        // call. The session id is posted to the handler either way.
        if (Build.VERSION.SDK_INT >= 35 && renderer.loudnessCodecController != null) renderer.loudnessCodecController.setAudioSessionId(audioSessionId);
        SessionHolder sessionHolder = renderer.eventDispatcher;
        Handler handler = sessionHolder.handler;
        if (handler != null) handler.post(new io.flutter.plugin.platform.d_2(audioSessionId, 3, sessionHolder));
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean enabled) {
        SessionHolder sessionHolder = ((AudioRenderer) target).eventDispatcher;
        Handler handler = sessionHolder.handler;
        if (handler != null) handler.post(new SkipSilenceTask(sessionHolder, enabled));
    }

    @Override
    public TaskQueue createSampleStream(QueueOptions options) {
        return ((MessageDispatcher) target).createSampleStream(options);
    }

    @Override
    public DataFlow getSessionInfo() {
        return ((ValueStore) target).getSessionInfo();
    }

    @Override
    public Object runSuspend(BitmapPool bitmapPool, SuspendLambda suspendLambda) {
        // The bitmap pool is wrapped in a `PreferencesEditCoroutine` before it is handed to the
        // delegate store.
        return ((ValueStore) target).runSuspend(new PreferencesEditCoroutine(bitmapPool, null, 0), suspendLambda);
    }

    @Override
    public DataSource createAudioSink() {
        // A null `target` is allowed here and gives a source with no listener. Otherwise the
        // `ByteCountingListener` is attached before the source is returned.
        BaseDataSource audioSink = new DefaultSource(false);
        ByteCountingListener listener = (ByteCountingListener) target;
        if (listener != null) {
            audioSink.addListener(listener);
        }
        return audioSink;
    }

    @Override
    public void queueInput(String channel, ByteBuffer byteBuffer) {
        ((MessageDispatcher) target).queueInputBuffer(channel, byteBuffer, null);
    }

    @Override
    public void queueInputBuffer(String channel, ByteBuffer byteBuffer, Reply reply) {
        ((MessageDispatcher) target).queueInputBuffer(channel, byteBuffer, reply);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs, long intervalMs) {
        AudioRenderer renderer = (AudioRenderer) target;
        SessionHolder sessionHolder = renderer.eventDispatcher;
        Handler handler = sessionHolder.handler;
        if (handler != null) handler.post(new UnderrunTask(sessionHolder, count, elapsedMs, intervalMs, 1));
    }

    @Override
    public void createDefaultCodec(String channel, MessageHandler handler) {
        ((MessageDispatcher) target).createCodec(channel, handler, null);
    }

    // Appends the entries as key=value pairs joined by the joiner's separator.
    public void appendPairs(StringBuilder sb, Iterator it) throws IOException {
        // Only the first entry comes without a separator. With entries a→1 and b→2 and separator
        // `", "`, the result is `a=1, b=2`. An empty iterator appends nothing.
        PairJoiner joiner = (PairJoiner) target;
        boolean hasNext = it.hasNext();
        if (hasNext) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append(PairJoiner.toText(entry.getKey()));
            sb.append((CharSequence) "=");
            sb.append(PairJoiner.toText(entry.getValue()));
            while (it.hasNext()) {
                sb.append((CharSequence) joiner.separator);
                Map.Entry nextEntry = (Map.Entry) it.next();
                sb.append(PairJoiner.toText(nextEntry.getKey()));
                sb.append((CharSequence) "=");
                sb.append(PairJoiner.toText(nextEntry.getValue()));
            }
        }
    }

    // Handles Matroska elements that carry binary data, including blocks and their lacing.
    public void parseBlock(int id, int contentSize, ExtractorInput input) throws ParsingException {
        // Binary element handler. For ids 161 and 163, the progress in `blockState` is kept on the
        // parser, so the next call resumes where the last one stopped. State 0 means the header is
        // not yet read, 1 means the track number is read, and 2 means the sample sizes are known.
        MkvExtractor parser = (MkvExtractor) target;
        VarintReader varintReader = parser.varintReader;
        SparseArray tracks = parser.tracks;
        PipelineMode seekEntryIdBytes = parser.seekEntryIdBytes;
        PipelineMode scratch = parser.scratch;

        if (id == 161 || id == 163) {
            if (parser.blockState == 0) {
                // The track number is a varint of up to 8 bytes, and its length is saved for the
                // size arithmetic below. The duration is reset, so one block's duration does not
                // carry over to the next. The scratch buffer is cleared before the header is read.
                parser.blockTrackNumber = (int) varintReader.readUnsignedVarint(input, false, true, 8);
                parser.blockTrackNumberLength = varintReader.lastLength;
                parser.blockDurationUs = -9223372036854775807L;
                parser.blockState = 1;
                scratch.reset(0);
            }
            MkvTrack track = (MkvTrack) tracks.get(parser.blockTrackNumber);
            // For a track number with no track, the rest of the block is skipped (its content size
            // minus the track number bytes) and the state returns to 0.
            if (track == null) {
                input.skipFully(contentSize - parser.blockTrackNumberLength);
                parser.blockState = 0;
                return;
            }
            // `getClass()` throws a `NullPointerException` if the track has no output, before any
            // sample data is read.
            track.output.getClass();
            if (parser.blockState == 1) {
                // Reads the 3 header bytes: bytes 0 and 1 hold the relative timecode and byte 2
                // holds flags. Bits 1–2 of the flags give the lacing, so flags `0x06` gives lacing
                // 3.
                parser.readScratch(input, 3);
                int lacing = (scratch.data[2] & 6) >> 1;
                // `position` is the scratch offset of the next unread lace byte. It counts every
                // header byte read, which the remainder arithmetic below depends on.
                int position = 4;
                if (lacing == 0) {
                    parser.blockSampleCount = 1;
                    int[] sizes = parser.blockSampleSizes;
                    // The sizes array is reused across blocks and grows by doubling, so entries
                    // past `blockSampleCount` may be stale.
                    if (sizes == null) {
                        sizes = new int[1];
                    } else if (sizes.length < 1) {
                        sizes = new int[Math.max(sizes.length * 2, 1)];
                    }
                    parser.blockSampleSizes = sizes;
                    // Without lacing there is one sample holding everything after the track number
                    // and the 3 header bytes; contentSize 1000 with a 1-byte track number gives
                    // 996.
                    sizes[0] = (contentSize - parser.blockTrackNumberLength) - 3;
                } else {
                    parser.readScratch(input, 4);
                    // The fourth byte holds the sample count minus one, so `0x02` means 3 samples.
                    parser.blockSampleCount = (scratch.data[3] & 255) + 1;
                    int[] sizes = parser.blockSampleSizes;
                    int sampleCount = parser.blockSampleCount;
                    if (sizes == null) {
                        sizes = new int[sampleCount];
                    } else if (sizes.length < sampleCount) {
                        sizes = new int[Math.max(sizes.length * 2, sampleCount)];
                    }
                    parser.blockSampleSizes = sizes;
                    if (lacing == 2) {
                        // Fixed-size lacing: the remaining bytes are split evenly.
                        int frameSize = ((contentSize - parser.blockTrackNumberLength) - 4) / sampleCount;
                        Arrays.fill(sizes, 0, sampleCount, frameSize);
                    } else if (lacing == 1) {
                        // Xiph lacing: each size is a run of 255 bytes ended by a smaller byte.
                        int index = 0;
                        int total = 0;
                        int lastIndex;
                        while (true) {
                            lastIndex = parser.blockSampleCount - 1;
                            if (index >= lastIndex) {
                                break;
                            }
                            parser.blockSampleSizes[index] = 0;
                            while (true) {
                                int next = position + 1;
                                parser.readScratch(input, next);
                                // Each size sums bytes until one is below 255, so bytes 255 then
                                // 45 give 300. Only the first count−1 sizes are coded.
                                int laceByte = scratch.data[position] & 255;
                                int[] currentSizes = parser.blockSampleSizes;
                                currentSizes[index] = currentSizes[index] + laceByte;
                                position = next;
                                if (laceByte != 255) {
                                    break;
                                }
                            }
                            total += parser.blockSampleSizes[index];
                            index++;
                        }
                        // The last sample takes what is left after the track number, all
                        // `position` header and lace bytes, and the coded sizes.
                        parser.blockSampleSizes[lastIndex] = ((contentSize - parser.blockTrackNumberLength) - position) - total;
                    } else if (lacing == 3) {
                        // EBML lacing: the first size is a varint, later ones are signed differences.
                        int index = 0;
                        int total = 0;
                        int lastIndex;
                        while (true) {
                            lastIndex = parser.blockSampleCount - 1;
                            if (index >= lastIndex) {
                                break;
                            }
                            parser.blockSampleSizes[index] = 0;
                            int next = position + 1;
                            parser.readScratch(input, next);
                            // A zero first byte has no set bit, so the varint length cannot be
                            // found.
                            if (scratch.data[position] == 0) {
                                throw ParsingException.create(null, "No valid varint length mask found");
                            }
                            long laceSize;
                            int end;
                            int bit = 0;
                            while (true) {
                                if (bit >= 8) {
                                    laceSize = 0L;
                                    end = next;
                                    break;
                                }
                                // The first set bit from the top marks the length: `bit` is the
                                // number of extra bytes and the marker bit is masked off. Byte
                                // `0x81` gives 1, and bytes `0x40 0x10` give 16.
                                int mask = 1 << (7 - bit);
                                if ((scratch.data[position] & mask) == 0) {
                                    bit++;
                                    continue;
                                }
                                end = next + bit;
                                parser.readScratch(input, end);
                                laceSize = scratch.data[position] & 255 & (mask ^ (-1));
                                for (int i = next; i < end; i++) {
                                    laceSize = (laceSize << 8) | (scratch.data[i] & 255);
                                }
                                if (index > 0) {
                                    // Later sizes are signed differences, so a bias of
                                    // 2^(7·bit+6)−1 is subtracted. One byte `0xBE` gives 62−63 =
                                    // −1, meaning one less than the previous size.
                                    laceSize -= (1L << ((bit * 7) + 6)) - 1L;
                                }
                                break;
                            }
                            // Checked before the int cast, so an oversized value throws instead of
                            // wrapping.
                            if (laceSize < -2147483648L || laceSize > 2147483647L) {
                                throw ParsingException.create(null, "EBML lacing sample size out of range.");
                            }
                            int sampleSize = (int) laceSize;
                            int[] currentSizes = parser.blockSampleSizes;
                            if (index != 0) {
                                // The difference is added to the previous sample's size; a
                                // previous size of 300 with a difference of −1 gives 299.
                                sampleSize += currentSizes[index - 1];
                            }
                            currentSizes[index] = sampleSize;
                            total += sampleSize;
                            index++;
                            position = end;
                        }
                        parser.blockSampleSizes[lastIndex] = ((contentSize - parser.blockTrackNumberLength) - position) - total;
                    } else {
                        throw ParsingException.create(null, "Unexpected lacing value: " + lacing);
                    }
                }
                byte[] header = scratch.data;
                // `header[0]` is a signed byte, so the shift keeps the sign; bytes `0xFF 0xF6`
                // give −10. The block time is the cluster time plus the scaled relative time.
                int timecodeHigh = header[0] << 8;
                int relativeTimecode = (header[1] & 255) | timecodeHigh;
                long clusterTimecodeUs = parser.clusterTimecodeUs;
                parser.blockTimeUs = parser.scaleTimecodeToUs(relativeTimecode) + clusterTimecodeUs;
                // The flags are 1 when the track type is 1, or for id 163 when the top flag bit is
                // set, and 0 otherwise.
                parser.blockFlags = (track.type == 1 || (id == 163 && (scratch.data[2] & 128) == 128)) ? 1 : 0;
                parser.blockState = 2;
                parser.blockSampleIndex = 0;
            }
            if (id == 163) {
                while (true) {
                    int sampleIndex = parser.blockSampleIndex;
                    if (sampleIndex >= parser.blockSampleCount) {
                        break;
                    }
                    int sampleSize = parser.blockSampleSizes[sampleIndex];
                    int written = parser.writeSampleData(input, track, sampleSize, false);
                    long blockTimeUs = parser.blockTimeUs;
                    // Each sample is committed with its time advanced by index ×
                    // `defaultSampleDurationNs` / 1000 (nanoseconds to microseconds). Index 2 at
                    // 20,000,000 ns adds 40,000 µs.
                    parser.commitSampleToOutput(track, ((parser.blockSampleIndex * track.defaultSampleDurationNs) / 1000) + blockTimeUs, parser.blockFlags, written, 0);
                    parser.blockSampleIndex++;
                }
                // Back to state 0 only after all samples are committed, so the next block starts
                // by reading a new header.
                parser.blockState = 0;
                return;
            } else {
                while (true) {
                    int sampleIndex = parser.blockSampleIndex;
                    if (sampleIndex >= parser.blockSampleCount) {
                        return;
                    }
                    int[] sizes = parser.blockSampleSizes;
                    // For id 161, samples are written but not committed here, and each size is
                    // replaced by the byte count actually written. `blockState` stays 2, which the
                    // id 165 branch below requires.
                    sizes[sampleIndex] = parser.writeSampleData(input, track, sizes[sampleIndex], true);
                    parser.blockSampleIndex++;
                }
            }
        } else if (id != 165) {
            // A chain of checks on the id; any binary id not listed throws `Unexpected id`.
            if (id != 16877) {
                if (id != 16981) {
                    if (id != 18012) {
                        if (id != 18402) {
                            if (id != 21419) {
                                if (id != 25506) {
                                    if (id != 30322) {
                                        throw ParsingException.create(null, "Unexpected id: " + id);
                                    }
                                    parser.assertInTrackEntry(id);
                                    // Projection data and codec private bytes are copied whole
                                    // into new arrays on the current track.
                                    byte[] projectionData = new byte[contentSize];
                                    parser.currentTrack.projectionData = projectionData;
                                    input.readFully(projectionData, 0, contentSize);
                                    return;
                                }
                                parser.assertInTrackEntry(id);
                                byte[] codecPrivate = new byte[contentSize];
                                parser.currentTrack.codecPrivate = codecPrivate;
                                input.readFully(codecPrivate, 0, contentSize);
                                return;
                            }
                            // The seek id has 0 to 4 bytes, placed right-aligned in a zeroed
                            // 4-byte buffer. Two bytes `0x12 0x34` become `0x00001234` before
                            // being read as an unsigned int.
                            if (contentSize < 0 || contentSize > 4) {
                                throw ParsingException.create(null, "SeekID size " + contentSize + " not supported");
                            }
                            Arrays.fill(seekEntryIdBytes.data, (byte) 0);
                            input.readFully(seekEntryIdBytes.data, 4 - contentSize, contentSize);
                            seekEntryIdBytes.setPosition(0);
                            parser.seekEntryId = (int) seekEntryIdBytes.readUnsignedInt();
                            return;
                        }
                        byte[] keyId = new byte[contentSize];
                        input.readFully(keyId, 0, contentSize);
                        parser.assertInTrackEntry(id);
                        parser.currentTrack.cryptoData = new EncryptionData(1, 0, 0, keyId);
                        return;
                    }
                    // An attachment is read only when extraction is on, an output exists, and the
                    // size is 1 to 33554432 bytes (32 MiB) with a running total of at most
                    // 134217728 bytes (128 MiB). Any other case is skipped.
                    if (parser.extractAttachments && parser.attachmentOutput != null && contentSize > 0 && contentSize <= 33554432 && parser.attachmentBytes + contentSize <= 134217728) {
                        String mimeType = parser.attachmentMimeType;
                        String trimmed;
                        String lowerCase;
                        // The MIME type is trimmed and lower-cased with `Locale.ROOT`; null
                        // becomes the empty string.
                        if (mimeType != null && (trimmed = Strings.trim(mimeType).toString()) != null) {
                            Locale locale = Locale.ROOT;
                            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                            lowerCase = trimmed.toLowerCase(locale);
                            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        } else {
                            lowerCase = null;
                        }
                        if (lowerCase == null) {
                            lowerCase = "";
                        }
                        // Kept when the type is empty, `application/octet-stream`, matched by
                        // `ReadResult.matches`, or none of image/, video/, audio/, text/,
                        // `application/xml` or `application/pdf`. For example, `font/ttf` is kept
                        // and `image/png` is skipped.
                        if (lowerCase.length() == 0 || lowerCase.equals("application/octet-stream") || ReadResult.matches(null, lowerCase)
                                || !Strings.startsWith(lowerCase, "image/", false) && !Strings.startsWith(lowerCase, "video/", false)
                                && !Strings.startsWith(lowerCase, "audio/", false) && !Strings.startsWith(lowerCase, "text/", false)
                                && !lowerCase.equals("application/xml") && !lowerCase.equals("application/pdf")) {
                            byte[] attachment = new byte[contentSize];
                            input.readFully(attachment, 0, contentSize);
                            parser.attachmentData = attachment;
                            return;
                        }
                    }
                    input.skipFully(contentSize);
                    return;
                }
                parser.assertInTrackEntry(id);
                // Stripped sample bytes are stored whole on the current track.
                byte[] strippedBytes = new byte[contentSize];
                parser.currentTrack.sampleStrippedBytes = strippedBytes;
                input.readFully(strippedBytes, 0, contentSize);
                return;
            }
            parser.assertInTrackEntry(id);
            MkvTrack current = parser.currentTrack;
            int blockAddIdType = current.blockAddIdType;
            // The config bytes are kept only for these two `blockAddIdType` values, which an
            // earlier unsigned element set; other types are skipped.
            if (blockAddIdType == 1685485123 || blockAddIdType == 1685480259) {
                byte[] configBytes = new byte[contentSize];
                current.dolbyVisionConfigBytes = configBytes;
                input.readFully(configBytes, 0, contentSize);
                return;
            }
            input.skipFully(contentSize);
            return;
        }
        // Block additions are read only while a block is in state 2. In any other state, nothing
        // is consumed.
        if (parser.blockState == 2) {
            MkvTrack blockTrack = (MkvTrack) tracks.get(parser.blockTrackNumber);
            int blockAddId = parser.blockAddId;
            PipelineMode supplementalData = parser.supplementalData;
            // With `blockAddId` 4 on a `V_VP9` track, the data goes into the reused supplemental
            // buffer, which is resized to `contentSize`.
            if (blockAddId == 4 && "V_VP9".equals(blockTrack.codecId)) {
                supplementalData.reset(contentSize);
                input.readFully(supplementalData.data, 0, contentSize);
            } else if (blockAddId == 1 && MkvExtractor.acceptsBlockAdditional(blockTrack.codecId) && contentSize > 0 && contentSize <= 65536) {
                byte[] additional = new byte[contentSize];
                parser.blockAdditionalData = additional;
                input.readFully(additional, 0, contentSize);
            } else {
                input.skipFully(contentSize);
            }
        }
    }

    @Override
    public List getEntries(long timeUs) {
        // Every time of 0 or later returns the whole list held in `target`; negative times return
        // an empty list.
        return timeUs >= 0 ? (List) target : Collections.EMPTY_LIST;
    }

    /**
     * A null or empty map returns the shared empty multimap. Otherwise each key's builder is built
     * into an immutable sequence, and `total` counts every value; a→[1,2] and b→[3] give 3.
     */
    public SeqMultimap buildHeaders() {
        LinkedMap map = (LinkedMap) target;
        if (map == null) return EmptySeqMultimap.INSTANCE;
        Set entries = map.entrySet();
        if (entries.isEmpty()) return EmptySeqMultimap.INSTANCE;

        EntrySetView view = (EntrySetView) entries;
        // Sized to the number of keys, and filled in the map's iteration order.
        MapBuilder builder = new MapBuilder(view.backingMap.size());
        int total = 0;
        for (Map.Entry entry : (Iterable<Map.Entry>) view) {
            Object key = entry.getKey();
            PlayerHost values = ((SeqBuilder) entry.getValue()).build();
            builder.put(key, values);
            total += values.size;
        }
        return new SeqMultimap(builder.build(true), total);
    }

    public EventBridge(int variant) {
        // Variant 11 holds a `CopyOnWriteArrayList`; any other value holds a new `TaskQueue`.
        switch (variant) {
            case 11:
                target = new CopyOnWriteArrayList<>();
                return;
            default:
                target = new TaskQueue(7);
                return;
        }
    }

    /**
     * Leaves `target` null. Only methods that handle null, such as `addEntry`, `buildHeaders` and
     * `createAudioSink`, work on such an instance.
     */
    public EventBridge() {}
}
