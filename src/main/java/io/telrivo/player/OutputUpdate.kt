/*
 * A cue group posted to the output handler with the generation it was built under (timeUs).
 */
package io.telrivo.player

import androidx.media3.common.text.CueGroup

internal class OutputUpdate(val timeUs: Long, val payload: CueGroup)
