/*
 * Lists three decoder fallback modes, with NONE first.
 */
package io.telrivo.player;

public enum DecoderFallbackMode {
	NONE,
	RETRY_HARDWARE_DISABLE_PREVIEW,
	FALLBACK_SOFTWARE_DECODER;
}
