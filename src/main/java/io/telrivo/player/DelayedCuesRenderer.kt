/*
 * Renders subtitle tracks in three modes chosen from the stream format: cue samples decoded at
 * once and merged by time, replacement text samples decoded lazily one at a time, and raw PGS
 * payloads passed in batches to a single background loader thread. render() reads ahead from the
 * source, files each sample into a time-ordered buffer, prunes entries against a 90 s window and
 * an 8 MB cap, then either dispatches PGS data or publishes the cues active at the position. A
 * shared generation counter is bumped on each cancel or restart, and output stamped with an older
 * generation is dropped.
 */
package io.telrivo.player

import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.media3.common.C
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.common.text.CueGroup
import androidx.media3.extractor.text.CueDecoder
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline.Period
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.exoplayer.text.TextOutput
import dvb.subtitle.DvbSubtitleDecoder
import androidx.media3.common.util.Util
import androidx.media3.common.util.ParsableByteArray
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.Inflater

/**
 * Reset and disable paths clear the buffers but leave the sample id counters running, so an id
 * seen before a clear never matches a sample buffered after it.
 */
internal class DelayedCuesRenderer(
    private val output: TextOutput,
    looper: Looper?
) : BaseRenderer(C.TRACK_TYPE_TEXT), Handler.Callback {

    internal val parserFactory = { DvbSubtitleDecoder() }
    /** PGS parser made from parserFactory by the loader task and kept across its rounds. */
    internal var pgsParser: DvbSubtitleDecoder? = null
    /**
     * Null when no looper is given; postCues then delivers output synchronously on the calling
     * thread instead of posting a message.
     */
    private val handler = looper?.let { Handler(it, this) }

    /**
     * Guards the generation check in postCues together with the post or send that follows it, and
     * the message removal in onRelease.
     */
    private val outputLock = Any()
    /**
     * Guards pendingChunks and loadQueued, which are reached both from the render thread and from
     * the loader side.
     */
    internal val queueLock = Any()
    /**
     * Bumped on every cancel, every PGS restart and release; postCues and handleMessage discard
     * output carrying an older value.
     */
    internal val generation = AtomicLong(0)

    private var loader: ExecutorService? = null
    /**
     * Set once any PGS chunk has been queued; cancelLoads sends a sentinel chunk only when this is
     * true.
     */
    private var running = false

    internal val pendingChunks = ArrayList<PgsChunk>()
    /**
     * True while a dispatch task is submitted, so further enqueues only add to pendingChunks
     * instead of submitting another task.
     */
    internal var loadQueued = false

    private val textSamples = ArrayList<TextSample>()
    /**
     * Running sum of textSamples payload sizes, never below zero, compared with the 8 MB cap.
     */
    private var textCueBytes = 0L

    /**
     * Ids start at 0 and only grow, so -1 is free to mean no sample.
     */
    private var nextTextIndex = 0L

    /**
     * Id of the text sample whose decode is cached in parsedCues; -1 means nothing is cached.
     */
    private var lastParsedTextId: Long = -1L
    private var parsedCues: CuesWithTiming? = null

    /**
     * Time-ordered PGS samples; a null payload marks a period boundary and serves as both a sync
     * point and a restart point.
     */
    private val pgsSamples = ArrayList<PgsSample>()
    private var cueBytesTotal = 0L

    private var nextPgsIndex = 0L

    /**
     * Decoded cues in MERGE_CUES mode, kept ordered by start time.
     */
    private val subtitleCues = ArrayList<SourceWrapper>()

    /**
     * Holds the id of the PGS sample last dispatched; the same id on a later render means there is
     * nothing new to send.
     */
    private var lastLoadedSampleId = -1L

    /**
     * Holds the id of the last PGS sample sent to the loader; forward deltas start right after it.
     * -1 when none.
     */
    private var lastRequestedSampleId = -1L

    /**
     * Set when a PGS sample is inserted at or before the last requested one, forcing a full
     * restart instead of a forward delta.
     */
    private var needsReload = false

    /**
     * True while PGS output owns the display; cleared, with loads cancelled, once the text path
     * takes over.
     */
    private var showingPgs = false

    private var cueMode: CueMergeMode = CueMergeMode.MERGE_CUES

    /**
     * Scratch object reused for timeline period lookups in isEnded.
     */
    private val period = Period()
    private var inputEnded = false

    private var mediaPeriodId: MediaPeriodId? = null

    private val parser = CueDecoder()

    /**
     * Set through handleMessage and subtracted from every render position before it is compared
     * with sample times.
     */
    private var presentationOffsetUs = 0L

    private var lastRenderPositionUs: Long = C.TIME_UNSET
    /**
     * Last list passed to publishCues; null forces the next publish to go out even if the cues are
     * unchanged.
     */
    private var lastCueList: Any? = null

    override fun getName() = "DelayedCuesRenderer"

    /**
     * Ready as soon as any buffered content lies beyond the last render position; otherwise ready
     * unless the stream reports an IOException.
     */
    override fun isReady(): Boolean {
        if (lastRenderPositionUs != C.TIME_UNSET &&
            hasCuesAfter(lastRenderPositionUs - presentationOffsetUs)
        ) return true
        return try { maybeThrowStreamError(); true } catch (e: IOException) { false }
    }

    /**
     * Not ended before the first render. With input ended and nothing buffered past the position,
     * ended. Otherwise only a final stream can end, once the position reaches the period duration
     * plus streamOffsetUs; an unknown period or duration keeps it running.
     */
    override fun isEnded(): Boolean {
        if (lastRenderPositionUs == C.TIME_UNSET) return false
        if (!inputEnded || hasCuesAfter(lastRenderPositionUs - presentationOffsetUs)) {
            if (isCurrentStreamFinal()) {
                val end = mediaPeriodId?.let { id ->
                    timeline.getIndexOfPeriod(id.periodUid)
                        .takeIf { it != C.INDEX_UNSET }
                        ?.let { timeline.getPeriod(it, period, false).durationUs }
                        ?.takeIf { it != C.TIME_UNSET }
                        ?.let { it + streamOffsetUs }
                } ?: C.TIME_UNSET
                return end != C.TIME_UNSET && lastRenderPositionUs >= end
            }
            return false
        }
        return true
    }

    /**
     * Reused for every read so no buffer is allocated per sample.
     */
    private val inputBuffer = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    private val formatHolder = FormatHolder()

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        lastRenderPositionUs = positionUs
        // Position in sample time, e.g. position 5_000_000 with offset 1_000_000 gives 4_000_000;
        // all later comparisons use it.
        val playW = positionUs - presentationOffsetUs
        // MIN_VALUE keeps the byte cap check off until a first buffer has been read.
        var readPos = Long.MIN_VALUE
        var totalRead = 0

        // read ahead of the playback position, bounded by sample count and by 8 MB of buffered PGS or text data
        while (!inputEnded && (totalRead < 64 || (readPos <= playW && totalRead < 4096))) {
            // At least 64 samples are read per call; beyond that, reading goes on up to 4096 only
            // while the latest sample is not after playW. The cap applies only once data ahead of
            // playback exists, so reading up to the position is not cut short by it.
            if (readPos > playW &&
                ((cueMode == CueMergeMode.RAW_PGS && cueBytesTotal >= 8_388_608L) ||
                 (cueMode == CueMergeMode.REPLACE_CUES && textCueBytes >= 8_388_608L))
            ) break

            when (readSource(formatHolder, inputBuffer, 0)) {
                C.RESULT_FORMAT_READ -> {
                    val f = formatHolder.format
                    if (f != null) {
                        // A format change switches mode mid-stream and does not count toward
                        // totalRead.
                        cueMode = when {
                            f.sampleMimeType == "application/pgs" -> CueMergeMode.RAW_PGS
                            f.cueReplacementBehavior == Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE -> CueMergeMode.REPLACE_CUES
                            else -> CueMergeMode.MERGE_CUES
                        }
                    }
                    continue
                }
                C.RESULT_BUFFER_READ -> {
                    // End of stream stops reading for good until a stream change or a clear resets
                    // inputEnded.
                    if (inputBuffer.isEndOfStream) { inputEnded = true; break }
                    inputBuffer.flip()
                    val bb = inputBuffer.data
                    if (bb == null) { inputBuffer.clear(); break }
                    // In MERGE_CUES mode this is replaced by the decoded start time, so the
                    // read-ahead bound follows cue times.
                    readPos = inputBuffer.timeUs

                    when (cueMode) {
                        CueMergeMode.MERGE_CUES -> {
                            // Array-backed buffers are decoded in place; other buffers are copied
                            // into a new array first.
                            val si: CuesWithTiming = if (bb.hasArray()) {
                                parser.decode(readPos, bb.array(), bb.arrayOffset(), bb.limit())
                            } else {
                                val remaining = bb.remaining()
                                val bytes = ByteArray(remaining).also { bb.get(it) }
                                parser.decode(readPos, bytes, 0, remaining)
                            }
                            inputBuffer.clear()
                            readPos = si.startTimeUs
                            val wrapper = SourceWrapper(si)
                            var i = subtitleCues.size
                            // Inserting from the tail keeps the list sorted by start; equal starts
                            // go after existing ones, keeping arrival order among ties.
                            while (i > 0 && subtitleCues[i - 1].source.startTimeUs > wrapper.source.startTimeUs) i--
                            subtitleCues.add(i, wrapper)
                        }

                        CueMergeMode.REPLACE_CUES -> {
                            // The payload is copied out because inputBuffer is cleared and reused
                            // by the next read.
                            val bytes = ByteArray(bb.remaining()).also { bb.get(it) }
                            inputBuffer.clear()
                            addTextSample(TextSample(nextTextIndex++, readPos, bytes))
                        }

                        CueMergeMode.RAW_PGS -> {
                            var payLen = bb.remaining()
                            val bytes = ByteArray(payLen).also { bb.get(it) }
                            inputBuffer.clear()

                            // flag 1: composition segment (0x16) with state byte 0x80; flag 2: segment type 0x80
                            var flags = 0
                            // Segments are read as a 1-byte type plus a 2-byte big-endian size;
                            // e.g. bytes 0x16 0x00 0x0B open an 11-byte segment ending at offset
                            // 14, whose byte at offset 10 is the state byte tested below.
                            if (payLen >= 3) {
                                var scanBytes = bytes

                                // Payloads starting with 0x78 are inflated for scanning only; the
                                // stored sample keeps the raw bytes, and if inflating fails the
                                // raw bytes are scanned.
                                if ((bytes[0].toInt() and 0xFF) == 0x78) {
                                    val compressed = ParsableByteArray(bytes, payLen)
                                    compressed.setPosition(0)
                                    val decompressed = ParsableByteArray()
                                    val inflater = Inflater()
                                    try {
                                        if (Util.inflate(compressed, decompressed, inflater)) {
                                            scanBytes = decompressed.data
                                            payLen = decompressed.limit()
                                        }
                                    } finally {
                                        // Inflater holds native memory, so it is ended even when
                                        // inflating throws.
                                        inflater.end()
                                    }
                                }

                                var pos = 0
                                while (payLen - pos >= 3) {
                                    val segType = scanBytes[pos].toInt() and 0xFF
                                    val segSize = ((scanBytes[pos + 1].toInt() and 0xFF) shl 8) or
                                            (scanBytes[pos + 2].toInt() and 0xFF)
                                    val segEnd = pos + 3 + segSize
                                    // A truncated segment stops the scan; flags found before it
                                    // are kept.
                                    if (segEnd > payLen) break
                                    if (segType == 0x16 && segSize >= 11) {
                                        if ((scanBytes[pos + 10].toInt() and 0xFF) == 0x80) flags = flags or 1
                                    } else if (segType == 0x80) {
                                        flags = flags or 2
                                    }
                                    pos = segEnd
                                }
                            }
                            // isStart comes from flag 1 and isEnd from flag 2; one sample can
                            // carry both.
                            addPgsSample(PgsSample(nextPgsIndex++, readPos, bytes, flags and 1 != 0, flags and 2 != 0))
                        }
                    }
                    // Only buffers count toward the read limits.
                    totalRead++
                }
                else -> break
            }
        }

        // prune: entries more than 90 s behind the playback position
        val cutoffUs = playW - 90_000_000L

        // Drops leading cues that ended before the cutoff. A cue with no end time goes only once
        // the next cue also started before the cutoff; e.g. at playW 100 s the cutoff is 10 s, so
        // an open-ended cue at 2 s goes when its successor starts at 8 s.
        while (subtitleCues.isNotEmpty()) {
            val source = subtitleCues[0].source
            val endUs = source.endTimeUs
            val tooFar = if (endUs != C.TIME_UNSET) endUs < cutoffUs
                         else subtitleCues.size > 1 && subtitleCues[1].source.startTimeUs < cutoffUs
            if (!tooFar) break
            subtitleCues.removeAt(0)
        }

        run {
            // PGS pruning may cut only up to the last sync point at or before playW, and not past
            // the sample last sent to the loader.
            var safeItemIdx = findSyncIndex(playW)
            val curItemIdx = findIndexById(lastRequestedSampleId)
            if (safeItemIdx <= 0) safeItemIdx = 0
            else if (curItemIdx >= 0) safeItemIdx = minOf(safeItemIdx, curItemIdx)
            if (safeItemIdx > 0) {
                // Picks the latest start sample or boundary marker among indices 1..safeItemIdx
                // that lies before the cutoff; everything before it is dropped.
                var start = 0
                for (i in 1..safeItemIdx) {
                    val s = pgsSamples[i]
                    if (s.timeUs >= cutoffUs) break
                    if (s.isStart || s.payload == null) start = i
                    if (i == safeItemIdx) break
                }
                if (start > 0) {
                    for (i in 0 until start) {
                        cueBytesTotal -= pgsSamples[i].payload?.size ?: 0
                        if (cueBytesTotal < 0) cueBytesTotal = 0
                    }
                    pgsSamples.subList(0, start).clear()
                    safeItemIdx -= start
                }
                // Over the byte cap, head samples are dropped one at a time, still never past the
                // sync point.
                while (cueBytesTotal > 8_388_608L && safeItemIdx > 0) {
                    cueBytesTotal -= pgsSamples.removeAt(0).payload?.size ?: 0
                    if (cueBytesTotal < 0) cueBytesTotal = 0
                    safeItemIdx--
                }
            }
        }

        // Recomputed because pruning shifted the indices.
        val pgsIdx = findSyncIndex(playW)

        var startTi = 0
        // startTi is the last text sample at or before playW, or 0; head samples go only while the
        // second one is before the cutoff, so the sample in effect survives.
        for (i in textSamples.indices) if (textSamples[i].timeUs <= playW) startTi = i else break
        while (startTi > 0 && textSamples.size > 1 && textSamples[1].timeUs < cutoffUs) {
            textCueBytes -= textSamples.removeAt(0).payload?.size ?: 0
            if (textCueBytes < 0) textCueBytes = 0
            startTi--
        }
        // Over the byte cap, head samples go one at a time, still keeping the sample in effect.
        while (textCueBytes > 8_388_608L && startTi > 0) {
            textCueBytes -= textSamples.removeAt(0).payload?.size ?: 0
            if (textCueBytes < 0) textCueBytes = 0
            startTi--
        }
        // Recomputed after pruning; -1 when every text sample is in the future, which leaves no
        // replacement text.
        var startTi2 = -1
        for (i in textSamples.indices) {
            if (textSamples[i].timeUs > playW) break
            startTi2 = i
        }

        // A sync point with a payload is an end sample, meaning PGS content is shown; a boundary
        // marker or no sync point falls through to the text path.
        val activePgsPayload: ByteArray? = if (pgsIdx >= 0) pgsSamples[pgsIdx].payload else null
        if (activePgsPayload != null) {
            lastCueList = null
            showingPgs = true
            val sample = pgsSamples[pgsIdx]
            // This sample was already dispatched, so nothing is sent this frame.
            if (sample.id == lastLoadedSampleId) return
            val playR = playW - streamOffsetUs
            // A forward delta is allowed when no reload is pending, the last requested sample lies
            // before pgsIdx and no boundary marker sits between them.
            var fromItemIdx = if (needsReload) -1 else findIndexById(lastRequestedSampleId)
            var canPatchFwd = fromItemIdx >= 0 && fromItemIdx < pgsIdx
            if (canPatchFwd) {
                for (i in (fromItemIdx + 1)..pgsIdx) if (pgsSamples[i].payload == null) { canPatchFwd = false; break }
            }
            if (canPatchFwd) {
                // e.g. last request at index 3 and pgsIdx 6 sends the payloads of 4, 5 and 6 under
                // the current generation, without clearing queued chunks.
                val dispatch = ArrayList<ByteArray>(pgsIdx - fromItemIdx)
                for (i in (fromItemIdx + 1)..pgsIdx) pgsSamples[i].payload?.let { dispatch.add(it) }
                lastRequestedSampleId = sample.id
                lastLoadedSampleId = sample.id
                enqueueLoad(PgsChunk(generation.get(), false, false, dispatch, playR), false)
                return
            }
            // Otherwise walks back from pgsIdx to the nearest start sample, or to the sample after
            // a boundary marker, and resends everything from there.
            var restartItemIdx = 0
            for (i in pgsIdx downTo 0) {
                val s = pgsSamples[i]
                if (s.payload == null) { restartItemIdx = if (i + 1 <= pgsIdx) i + 1 else pgsIdx; break }
                if (s.isStart) { restartItemIdx = i; break }
            }
            val dispatch = ArrayList<ByteArray>(pgsIdx - restartItemIdx + 1)
            for (i in restartItemIdx..pgsIdx) pgsSamples[i].payload?.let { dispatch.add(it) }
            // The new generation invalidates output from earlier chunks; regress true drops chunks
            // still waiting in the queue.
            val newGen = generation.incrementAndGet()
            lastRequestedSampleId = sample.id
            lastLoadedSampleId = sample.id
            needsReload = false
            enqueueLoad(PgsChunk(newGen, true, false, dispatch, playR), true)
            return
        }

        // Leaving PGS output discards the loader's pending work and clears lastCueList, so the
        // text result is published even when empty.
        if (showingPgs) {
            cancelLoads(keepGeneration = false)
            showingPgs = false
            lastCueList = null
        }
        // Cues with no end time are not shown here; they only affect pruning and hasCuesAfter.
        val mergedCues = ArrayList<CuesWithTiming>(2)
        for (wrapper in subtitleCues) {
            val source = wrapper.source
            if (source.startTimeUs > playW) break
            val end = source.endTimeUs
            if (end != C.TIME_UNSET && playW < end) mergedCues.add(source)
        }
        val activeText = when {
            startTi2 < 0 -> null
            else -> {
                val sample = textSamples[startTi2]
                val payload = sample.payload
                if (payload == null) null
                else {
                    // Each text sample is decoded once; later renders reuse parsedCues until a
                    // different sample becomes current.
                    if (lastParsedTextId != sample.id) {
                        parsedCues = parser.decode(sample.timeUs, payload, 0, payload.size)
                        lastParsedTextId = sample.id
                    }
                    val cached = parsedCues
                    if (cached == null) null
                    else {
                        val end = cached.endTimeUs
                        // Decoded text whose end has passed is not shown, though the sample stays
                        // current.
                        if (end != C.TIME_UNSET && playW >= end) null
                        else cached
                    }
                }
            }
        }
        if (activeText != null) mergedCues.add(activeText)
        // Sorted by start time; Collections.sort is stable, so equal starts keep merge order.
        if (mergedCues.size > 1) Collections.sort(mergedCues, CUE_COMPARATOR)
        publishCues(playW, mergedCues)
    }

    /**
     * True when buffered content can still produce output after playW: a future cue or sample, or
     * a cue whose end is later.
     */
    private fun hasCuesAfter(playW: Long): Boolean {
        for (w in subtitleCues) { val s = w.source; if (s.startTimeUs > playW) return true; val e = s.endTimeUs; if (e != C.TIME_UNSET && e > playW) return true }
        for (s in textSamples) if (s.timeUs > playW) return true
        parsedCues?.let { c -> val e = c.endTimeUs; if (e != C.TIME_UNSET && e > playW) return true }
        for (s in pgsSamples) if (s.timeUs > playW) return true
        return false
    }

    // message 11489 carries the offset subtracted from render positions
    override fun handleMessage(msg: Int, obj: Any?) {
        // A payload that is not a Long sets the offset to 0.
        if (msg == 11489) {
            presentationOffsetUs = (obj as? Long) ?: 0L
        }
    }

    private fun publishCues(playW: Long, cues: List<CuesWithTiming>) {
        val prev = lastCueList
        // Same size and the same elements by reference means nothing changed, so nothing is
        // posted.
        if (prev is List<*> && prev.size == cues.size) {
            var same = true
            for (i in cues.indices) if (prev[i] !== cues[i]) { same = false; break }
            if (same) return
        }
        lastCueList = cues
        // The batch time is relative to streamOffsetUs, and the cue lists of all items are
        // flattened in order.
        postCues(generation.get(), CueGroup(cues.flatMap(CuesWithTiming::cues), playW - streamOffsetUs))
    }

    private fun findIndexById(sampleId: Long): Int {
        // -1 is the no-request marker and never a real id, since ids start at 0.
        if (sampleId == -1L) return -1
        for (i in pgsSamples.indices) if (pgsSamples[i].id == sampleId) return i
        return -1
    }

    /**
     * Last sample at or before playW that is an end sample or a boundary marker, or -1; the scan
     * stops at the first future sample because the list is time-ordered.
     */
    private fun findSyncIndex(playW: Long): Int {
        var idx = -1
        for (i in pgsSamples.indices) {
            val e = pgsSamples[i]
            if (e.timeUs > playW) break
            if (e.payload == null || e.isEnd) idx = i
        }
        return idx
    }

    private fun enqueueLoad(chunk: PgsChunk, regress: Boolean) {
        // Records that the loader has been used, which cancelLoads checks.
        running = true
        val loader0 = loader
        // The executor is created lazily and created anew after a shutdown.
        val loader = if (loader0 == null || loader0.isShutdown) {
            val created = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
            this.loader = created
            created
        } else loader0
        val dispatch = synchronized(queueLock) {
            if (regress) pendingChunks.clear()
            pendingChunks.add(chunk)
            // Yields true only for the call that sets loadQueued, so one task serves chunks added
            // while it is pending.
            !loadQueued.also { loadQueued = true }
        }
        if (dispatch) {
            // If the executor rejects the task, loadQueued is reset so a later enqueue submits
            // again; the chunk stays in pendingChunks.
            try { loader.execute(DispatchTask(2, this)) }
            catch (e: RejectedExecutionException) { synchronized(queueLock) { loadQueued = false } }
        }
    }

    private fun cancelLoads(keepGeneration: Boolean) {
        // Bumping the generation first makes output built for older chunks fail the check in
        // postCues and handleMessage.
        val gen = generation.incrementAndGet()
        lastRequestedSampleId = -1L
        lastLoadedSampleId = -1L
        needsReload = false
        // Without a sentinel the queue is simply emptied; with one, pending chunks are replaced by
        // an empty chunk carrying the new generation.
        if (!keepGeneration || !running) {
            synchronized(queueLock) {
                pendingChunks.clear()
            }
            return
        }
        val sentinel = PgsChunk(gen, true, true, emptyList(), 0L)
        enqueueLoad(sentinel, true)
    }

    private fun clearBuffers() {
        // Sample id counters and cueMode are left as they are.
        subtitleCues.clear()
        textSamples.clear(); textCueBytes = 0L
        lastParsedTextId = -1L; parsedCues = null
        pgsSamples.clear(); cueBytesTotal = 0L
        lastLoadedSampleId = -1L
        lastRequestedSampleId = -1L
        needsReload = false
        showingPgs = false
        inputEnded = false
        lastCueList = null
    }

    private fun addTextSample(sample: TextSample) {
        var idx = textSamples.size
        // Insertion from the tail keeps time order; equal times go after existing samples.
        while (idx > 0 && textSamples[idx - 1].timeUs > sample.timeUs) idx--
        textSamples.add(idx, sample)
        textCueBytes += sample.payload?.size?.toLong() ?: 0L
    }

    private fun addPgsSample(sample: PgsSample) {
        var idx = pgsSamples.size
        while (idx > 0 && pgsSamples[idx - 1].timeUs > sample.timeUs) idx--
        pgsSamples.add(idx, sample)
        cueBytesTotal += sample.payload?.size?.toLong() ?: 0L
        // An out-of-order insert at or before the last requested sample makes forward deltas
        // unusable; e.g. with the request at index 5, a sample inserted at index 4 sets
        // needsReload.
        if (idx < pgsSamples.size - 1 && lastRequestedSampleId != -1L) {
            val reqIdx = findIndexById(lastRequestedSampleId)
            if (reqIdx >= 0 && idx <= reqIdx) {
                needsReload = true
            }
        }
    }

    override fun onStreamChanged(
        formats: Array<Format>,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaPeriodId
    ) {
        val prev = this.mediaPeriodId
        // On a move to another period, a payload-less marker at the new start ends the previous
        // content: in PGS mode it is a sync and restart point, in replacement-text mode it blanks
        // the text. The marker follows the outgoing mode.
        if (prev != null && prev != mediaPeriodId) when (cueMode) {
            CueMergeMode.RAW_PGS -> addPgsSample(
                PgsSample(
                    nextPgsIndex++,
                    startPositionUs,
                    null,
                    isStart = false,
                    isEnd = true
                )
            )
            CueMergeMode.REPLACE_CUES -> addTextSample(TextSample(nextTextIndex++, startPositionUs, null))
            CueMergeMode.MERGE_CUES -> Unit
        }
        // The mode for the new stream is taken from its first format only.
        cueMode = when {
            formats[0].sampleMimeType == "application/pgs" -> CueMergeMode.RAW_PGS
            formats[0].cueReplacementBehavior == Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE -> CueMergeMode.REPLACE_CUES
            else -> CueMergeMode.MERGE_CUES
        }
        this.mediaPeriodId = mediaPeriodId
        inputEnded = false
    }

    override fun onPositionReset(positionUs: Long, joining: Boolean, sampleStreamIsResetToKeyFrame: Boolean) {
        // On a seek, pending chunks are dropped without a sentinel, buffers are cleared and an
        // empty cue list goes out under the new generation.
        cancelLoads(keepGeneration = false)
        clearBuffers()
        lastRenderPositionUs = C.TIME_UNSET
        publishCues(positionUs - presentationOffsetUs, emptyList())
    }

    override fun onDisabled() {
        // When no position was rendered, streamOffsetUs is passed, which publishCues turns into
        // batch time 0.
        cancelLoads(keepGeneration = true)
        clearBuffers()
        mediaPeriodId = null
        publishCues(lastRenderPositionUs.takeIf { it != C.TIME_UNSET } ?: streamOffsetUs, emptyList())
        lastRenderPositionUs = C.TIME_UNSET
        lastCueList = null
    }

    override fun onReset() {
        super.onReset()
        cancelLoads(keepGeneration = true)
        clearBuffers()
        mediaPeriodId = null
        lastRenderPositionUs = C.TIME_UNSET
        lastCueList = null
    }

    override fun onRelease() {
        super.onRelease()
        generation.incrementAndGet()
        synchronized(queueLock) { pendingChunks.clear(); loadQueued = false }
        // Undelivered output messages are removed; postCues for an older generation is already
        // rejected by the bump above.
        synchronized(outputLock) { handler?.removeMessages(1) }
        // Interrupts the loader thread; a later enqueueLoad would create a new executor.
        loader?.shutdownNow()
        loader = null
        running = false
        clearBuffers()
        mediaPeriodId = null
        lastRenderPositionUs = C.TIME_UNSET
        lastCueList = null
    }

    internal fun postCues(gen: Long, batch: CueGroup) {
        synchronized(outputLock) {
            if (gen != generation.get()) return
            val currentHandler = handler
            if (currentHandler != null) {
                // Only the newest batch stays pending; the generation travels in the message for a
                // second check on delivery.
                currentHandler.removeMessages(1)
                currentHandler.obtainMessage(1, OutputUpdate(gen, batch)).sendToTarget()
            } else {
                // With no looper, the events go out synchronously on the calling thread while
                // outputLock is held.
                output.onCues(batch.cues)
                output.onCues(batch)
            }
        }
    }

    override fun handleMessage(message: Message): Boolean {
        if (message.what != 1) return false
        val timed = message.obj as OutputUpdate
        // The generation may have moved on between posting and delivery; stale batches are
        // consumed but not sent.
        if (timed.generation != generation.get()) return true
        val batch = timed.payload
        output.onCues(batch.cues)
        output.onCues(batch)
        return true
    }

    /**
     * Only PGS and the cue sample type are handled, and only when unencrypted; other text types
     * are reported as an unsupported subtype.
     */
    override fun supportsFormat(format: Format): Int = when (format.sampleMimeType) {
        "application/pgs", "application/x-media3-cues" ->
            RendererCapabilities.create(
                if (format.cryptoType == C.CRYPTO_TYPE_NONE) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_DRM,
                0,
                0,
                0
            )
        else -> if (MimeTypes.isText(format.sampleMimeType))
            RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, 0, 0, 0)
        else
            RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0)
    }

    private companion object {
        /**
         * Orders merged items by start time before publishing.
         */
        val CUE_COMPARATOR: Comparator<CuesWithTiming> = compareBy { it.startTimeUs }
    }
}
