/*
 * A buffered PGS sample; a null payload marks a period boundary.
 */
package io.telrivo.player

internal class PgsSample(
    val id: Long,
    val timeUs: Long,
    val payload: ByteArray?,
    val isStart: Boolean,
    val isEnd: Boolean
)
