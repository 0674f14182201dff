/*
 * A buffered replacement-text sample; a null payload blanks the text from its time on.
 */
package io.telrivo.player

internal class TextSample(val id: Long, val timeUs: Long, val payload: ByteArray?)
