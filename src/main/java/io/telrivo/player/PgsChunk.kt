/*
 * One unit of PGS work for the loader: the segment payloads to parse under a generation, whether
 * parsing restarts there (epoch start) or only clears the parser, and the batch time to publish.
 */
package io.telrivo.player

internal class PgsChunk(
    val generation: Long,
    val isEpochStart: Boolean,
    val isClear: Boolean,
    val segments: List<ByteArray>,
    val gapDurationMs: Long
)
