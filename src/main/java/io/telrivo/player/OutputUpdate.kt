/*
 * A cue group posted to the output handler with the generation it was built under.
 */
package io.telrivo.player

import androidx.media3.common.text.CueGroup

internal class OutputUpdate(val generation: Long, val payload: CueGroup)
