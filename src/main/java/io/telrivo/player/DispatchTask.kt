/*
 * Runs one of several jobs chosen by an integer task type against a single target held as Any,
 * casting the target to whatever that job needs. Most branches hand off to other objects: a
 * precache thread, a request completion, a capture-thread shutdown, a hang-log deletion, a network
 * notice and a system proxy check. Three jobs are implemented here. One loop drains an audio event
 * queue, decodes and resamples PCM into an accumulator and pushes it onward. Another parses queued
 * PGS subtitle chunks and posts cue batches per generation. The fallback branch hands buffered
 * cues to a listener in batches.
 */
package io.telrivo.player

import codec.DecodeResult
import androidx.media3.common.text.CueGroup
import dvb.subtitle.DvbSubtitleDecoder
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class DispatchTask(
    val taskType: Int,
    val target: Any
) : Runnable {
    /**
     * The listener argument is not used; this builds task type 5 with the key as target, so run
     * deletes the hang entry for that key.
     */
    constructor(listener: SessionListener, key: String) : this(5, key)

    override fun run() {
        // Each branch casts target without checking, so a taskType that does not match the
        // target's runtime type throws ClassCastException; any value outside 0 to 7 takes the
        // cue-buffer branch.
        when (taskType) {
            0 -> {
                (target as ExoVideoPlatformView.ForwardPreCacher).runLoop()
            }

            1 -> {
                runAudioBypass(target as AudioBypass)
            }

            2 -> {
                runDecodeLoop()
            }

            3 -> {
                (target as Function1<Any?, Any?>).invoke(null)
            }

            4 -> {
                ExoVideoPlatformView.shutdownCaptureThread(target as Ref.ObjectRef<*>)
            }

            5 -> {
                val key = target as String
                // The safe call skips deletion when reportLog is null, and runCatching swallows
                // any exception the deletion throws.
                runCatching {
                    HangReportStore.reportLog?.deleteHang(key)
                }
            }

            6 -> {
                (target as MainActivity).networkChannel?.invokeMethod("onNetworkAvailable", null, null)
            }

            7 -> {
                val ctx = target as android.content.Context
                val map = ProxyRouter.readSystemProxySettings(ctx)
                // The settings are stored and sent only when they differ from the last selection,
                // so repeated checks with unchanged settings send nothing.
                if (map != ProxyRouter.lastSystemProxy) {
                    ProxyRouter.lastSystemProxy = map
                    android.util.Log.i("ProxyRouting", "[PROXY] system proxy changed: set=${(map["host"] as String).isNotEmpty()} pac=${map["pac"]}")
                    ProxyRouter.proxyChannel?.invokeMethod("systemProxy", map, null)
                }
            }

            else -> {
                val buffer = target as CueBuffer
                // Cues are swapped out under the lock and delivered outside it; flushScheduled is
                // cleared before the empty check, so a later add can schedule a new flush, and an
                // empty buffer returns from run.
                val drained = synchronized(buffer.lock) {
                    buffer.flushScheduled = false
                    if (buffer.tapCues.isEmpty()) return
                    val copy = ArrayList(buffer.tapCues)
                    buffer.tapCues.clear()
                    copy
                }
                // Cues are delivered to the listener in batches of at most 300
                val batch = 300
                // For 650 drained cues the start indexes are 0, 300 and 600, giving sublists of
                // 300, 300 and 50.
                val batches = (0 until drained.size step batch).map { i ->
                    drained.subList(i, minOf(i + batch, drained.size))
                }
                for (b in batches) {
                    // Microsecond times are divided by 1_000_000.0 into seconds as Double, so
                    // 2_500_000 becomes 2.5.
                    buffer.listener.onCues(b.map { c -> mapOf<String, Any?>("start" to c.startUs / 1_000_000.0, "end" to c.endUs / 1_000_000.0, "text" to c.text) })
                }
                android.util.Log.i("ExoVideoView", "[AI-SUB] exo cues +${drained.size}")
            }
        }
    }

    /**
     * Returns true with no push when nothing is pending; otherwise copies the filled prefix and
     * resets sampleCount before pushing, so the accumulator is empty even when the push result is
     * false.
     */
    private fun flushAccumulator(bypass: AudioBypass, acc: PcmAccumulator): Boolean {
        if (acc.sidecarBatchSamples == 0) return true
        val samples = acc.sidecarBatchPcm.copyOf(acc.sidecarBatchSamples)
        val epoch = acc.sidecarBatchEpoch
        val sessionId = acc.sidecarBatchSessionId
        val mode = acc.sidecarBatchMode
        val startMs = acc.sidecarBatchStartMs
        acc.sidecarBatchSamples = 0
        return AudioBypass.pushPcm(bypass, epoch, sessionId, mode, samples, startMs)
    }

    private fun runAudioBypass(bypass: AudioBypass) {
        val resampler = AudioResampler()
        val acc = PcmAccumulator()
        acc.sidecarBatchPcm = FloatArray(9600)

        val decoder = Ref.ObjectRef<FrameSink?>()
        val decoder2 = Ref.ObjectRef<FrameSink?>()
        // Both epochs start at -1 for none seen yet; they live in Ref holders so decodeFrame and
        // isAnchorValid can read and update them.
        val currentEpoch = Ref.LongRef()
        currentEpoch.element = -1
        val emittedEpoch = Ref.LongRef()
        emittedEpoch.element = -1
        var lastSeekWindowAnchor = -1L

        try {
            while (bypass.running) {
                if (Thread.currentThread().isInterrupted) break
                // While samples are pending, an 80 ms poll lets a stalled queue flush the tail;
                // with nothing pending it blocks on take, and an interrupt ends the loop.
                val event = try {
                    if (acc.sidecarBatchSamples > 0) {
                        bypass.queue.poll(80, TimeUnit.MILLISECONDS)
                    } else {
                        bypass.queue.take()
                    }
                } catch (e: InterruptedException) {
                    break
                }
                // A poll timeout pushes out whatever PCM is still accumulated
                if (event == null) {
                    if (acc.sidecarBatchSamples > 0) flushAccumulator(bypass, acc)
                    continue
                }
                when (event) {
                    EmptyChunkEvent.INSTANCE -> {
                        // Stopping drops pending samples without pushing them.
                        acc.sidecarBatchSamples = 0;
                        break
                    }

                    is FlushEvent -> {
                        // A flush is handled only while running, for the current bypass epoch and
                        // when newer than the last emitted epoch, so stale or repeated flushes are
                        // ignored.
                        if (!bypass.running) continue
                        if (event.epoch != bypass.epoch.get()) continue
                        if (event.epoch <= emittedEpoch.element) continue
                        decoder.element?.flush(); resampler.reset(); acc.sidecarBatchSamples = 0
                        // The epoch is checked again under decodeLock; a missing native library or
                        // UnsatisfiedLinkError skips the native flush but still counts as emitted.
                        val emitted = synchronized(bypass.decodeLock) {
                            if (!bypass.running || event.epoch != bypass.epoch.get()) return@synchronized false
                            val sttLocal = bypass.stt
                            val flushPtsUs = event.sessionId
                            val seekPtsMs = event.seekPtsMs
                            if (io.telrivo.player.TelrivoSttJni.ensureLoaded()) {
                                try {
                                    sttLocal.nativeFlush(
                                        flushPtsUs,
                                        seekPtsMs
                                    )
                                } catch (e: UnsatisfiedLinkError) {
                                }
                            }
                            true
                        }
                        if (emitted) {
                            // Both epochs advance only after an emitted flush.
                            currentEpoch.element = event.epoch; emittedEpoch.element = event.epoch
                            bypass.sendEvent(mapOf("type" to "audioBypass", "event" to "flush", "seekPtsMs" to event.seekPtsMs))
                        }
                        continue
                    }

                    is SeekWindow -> {
                        if (!AudioBypass.isAnchorValid(bypass, emittedEpoch, event.epoch)) continue
                        // A repeated anchor is skipped; the anchor is recorded before the later
                        // checks, so a window that fails them still counts as seen.
                        if (event.epoch == lastSeekWindowAnchor) continue; lastSeekWindowAnchor = event.epoch
                        // With a primed resampler at a rate other than 16000, halfWidth zeros
                        // drain its filter tail, timed at the 16 kHz output: offset 1_000_000 µs
                        // plus 8000 written samples gives 1_500_000 µs, or 1500 ms.
                        val seekTail = if (resampler.primed && resampler.sampleRate > 0 && resampler.sampleRate != 16000) {
                            val outPts = resampler.startOffsetUs + (resampler.samplesWritten * 1_000_000L / 16_000L)
                            val padded = FloatArray(resampler.halfWidth)
                            val f = resampler.resample(padded, resampler.halfWidth)
                            resampler.reset()
                            DecodeResult(f, outPts / 1000L, 2)
                        } else { resampler.reset(); AudioResampler.EMPTY_PACKET }
                        // Pending PCM is flushed when the tail is empty or append returns true; a
                        // false append or failed flush ends the window with no eof.
                        if (seekTail.samples.isEmpty() || acc.append(event.epoch, event.sessionId, bypass.mode, seekTail.samples, seekTail.ptsMs, bypass::pushIfCurrentGeneration)) {
                            if (!flushAccumulator(bypass, acc)) continue
                        } else continue
                        if (!bypass.running) continue
                        if (event.epoch != bypass.epoch.get()) continue
                        // Native eof runs only while not ready, rechecking running and epoch under
                        // decodeLock; the eof event below is sent either way.
                        if (!bypass.ready) {
                            synchronized(bypass.decodeLock) {
                                if (bypass.running && event.epoch == bypass.epoch.get()) {
                                    val sttLocal = bypass.stt
                                    val eofUs = event.sessionId
                                    if (io.telrivo.player.TelrivoSttJni.ensureLoaded()) {
                                        try {
                                            sttLocal.nativeEof(eofUs)
                                        } catch (e: UnsatisfiedLinkError) {
                                        }
                                    }
                                }
                            }
                        }
                        bypass.sendEvent(mapOf("type" to "audioBypass", "event" to "eof"))
                        continue
                    }

                    is PacketSegment -> {
                        if (!AudioBypass.isAnchorValid(bypass, emittedEpoch, event.epoch)) continue
                        // Segments are handled only in TAP mode; packets decode in order, and the
                        // rest of the segment is dropped once decodeFrame returns false, running
                        // clears or the thread is interrupted.
                        if (bypass.mode != CacheMode.TAP) continue
                        for (pkt in event.packets) {
                            if (!bypass.running) break
                            if (Thread.currentThread().isInterrupted) break
                            if (!AudioBypass.decodeFrame(
                                    bypass, currentEpoch,
                                    decoder, resampler,
                                    acc, decoder2,
                                    emittedEpoch,
                                    pkt, event.sessionId, CacheMode.TAP
                                ))
                                break
                        }
                    }

                    is TimedPacket -> {
                        // Timed packets pass no anchor or mode check here, and the decode result
                        // is ignored.
                        AudioBypass.decodeFrame(
                            bypass, currentEpoch,
                            decoder, resampler, acc,
                            decoder2, emittedEpoch,
                            event.packet, event.sessionId, event.mode
                        )
                    }

                    is ChunkResult -> {
                        val chunk = event.chunk
                        if (!AudioBypass.isAnchorValid(bypass, emittedEpoch, chunk.epoch)) continue
                        if (bypass.mode != CacheMode.TEE) continue
                        // A new chunk time resets the resampler and drops pending samples, so PCM
                        // from different anchors is not mixed.
                        if (currentEpoch.element != chunk.epoch) {
                            resampler.reset(); acc.sidecarBatchSamples = 0; currentEpoch.element = chunk.epoch
                        }
                        val pcm = resampler.decodePcm(
                            chunk.data, chunk.data.size, chunk.sampleRate,
                            chunk.channels, chunk.encoding, chunk.ptsUs
                        )
                        if (pcm.samples.isEmpty()) continue
                        // teeAnchor records the timestamp of the latest decoded PCM; the result of
                        // append is ignored.
                        bypass.teeAnchor = pcm.ptsMs
                        acc.append(
                            chunk.epoch, chunk.sessionId, CacheMode.TEE,
                            pcm.samples, pcm.ptsMs, bypass::pushIfCurrentGeneration
                        )
                    }
                }
            }
        } finally {
            // On any exit pending samples are dropped and the decoder release is attempted, with
            // its failure ignored.
            acc.sidecarBatchSamples = 0
            runCatching {
                decoder.element?.release()
            }
            resampler.reset()
        }
    }

    /**
     * Drains pendingChunks in rounds until the queue is empty, then clears loadQueued and returns;
     * chunks whose generation differs from the current one are dropped.
     */
    private fun runDecodeLoop() {
        val renderer = target as DelayedCuesRenderer
        try {
            var expectedGen = -1L; var hasNewCues = false; var lastGapDurationMs = 0L
            while (true) {
                val work = ArrayList<PgsChunk>()
                synchronized(renderer.queueLock) {
                    // loadQueued is cleared under the same lock as the empty check, so a producer
                    // adding afterwards sees it false.
                    if (renderer.pendingChunks.isEmpty()) { renderer.loadQueued = false; return }; work.addAll(renderer.pendingChunks); renderer.pendingChunks.clear()
                }
                val gen = renderer.generation.get()
                val firstIdx = work.indexOfFirst { it.generation == gen }
                // A round with no chunk of the current generation is discarded whole.
                if (firstIdx < 0) { if (expectedGen != gen) hasNewCues = false; continue }
                // Decoding resumes at the last epoch start queued for this generation
                val startIdx = work.lastIndex.takeIf { it >= firstIdx }?.let { end ->
                    generateSequence(end) { it - 1 }.first { work[it].isEpochStart || it == firstIdx }
                } ?: firstIdx
                if (expectedGen != gen) { expectedGen = gen; hasNewCues = false }
                var aborted = false
                for (i in startIdx until work.size) {
                    // A generation change mid-round aborts decoding and posts nothing.
                    val c = work[i]; if (renderer.generation.get() != c.generation) { aborted = true; break }
                    if (c.isClear) { renderer.pgsParser?.reset(); hasNewCues = false; continue }
                    // The parser is created lazily from parserFactory and kept on the renderer
                    // across rounds.
                    val parser = renderer.pgsParser ?: renderer.parserFactory().also { renderer.pgsParser = it }
                    if (c.isEpochStart) { parser.reset(); hasNewCues = false }
                    var appended = false
                    for (seg in c.segments) {
                        if (renderer.generation.get() != c.generation) { aborted = true; break }; val len = seg.size
                        val data = parser.input; parser.appendData(seg, 0, len)
                        while (data.bytesLeft() >= 3) {
                            // appended stays true for the rest of the chunk once any segment
                            // parses, so later segments also set hasNewCues.
                            val ok = DvbSubtitleDecoder.parseSegment(data, parser.state); if (ok) appended = true
                        }
                        if (appended) hasNewCues = true
                    }
                    lastGapDurationMs = c.gapDurationMs; if (aborted) break
                }
                if (!aborted) {
                    if (!hasNewCues) continue
                    // Newer chunks of the same generation are already queued; publish after those
                    val hasPendingForGen = synchronized(renderer.queueLock) { renderer.pendingChunks.isNotEmpty() && renderer.pendingChunks.last().generation == gen }
                    // Publishing waits for the next round when queued chunks end with this
                    // generation.
                    if (hasPendingForGen) continue
                    if (renderer.generation.get() == gen) {
                        // The generation is checked before and after taking the cues, so a batch
                        // is posted only if it did not change meanwhile.
                        val parser = renderer.pgsParser ?: continue; val cueSet = parser.state.buildCues()
                        if (renderer.generation.get() == gen) renderer.postCues(gen, CueGroup(cueSet, lastGapDurationMs))
                    }
                }
                hasNewCues = false
            }
        } catch (t: Throwable) {
            android.util.Log.w("DelayedCuesRenderer", "PGS async decode failed; dropping current frame", t)
            synchronized(renderer.queueLock) { renderer.loadQueued = false }
        }
    }
}
