/*
 * Captures ten stream and cache parameters at construction and, as a one-argument Kotlin function,
 * forwards them with each event to ExoVideoPlatformView.logCacheSize2. The fields are final, so
 * every invoke passes the same values and only the event varies.
 */
package io.telrivo.player;

import androidx.media3.extractor.SeekMap;

import kotlin.jvm.functions.Function1;

public final class ExoPlatformViewCreator implements Function1 {
    public final boolean keepRange;
    public final long offset;
    public final String key;
    public final SeekMap format;
    public final long durationUs;
    public final long sizeBytes;
    public final long startBytes;
    public final String mimeType;
    public final String label;
    public final long timeoutMs;

    public ExoPlatformViewCreator(boolean keepRange, long offset, String key, SeekMap format, long durationUs, long sizeBytes, long startBytes, String mimeType, String label, long timeoutMs) {
        this.keepRange = keepRange;
        this.offset = offset;
        this.key = key;
        this.format = format;
        this.durationUs = durationUs;
        this.sizeBytes = sizeBytes;
        this.startBytes = startBytes;
        this.mimeType = mimeType;
        this.label = label;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object invoke(Object event) {
        // The event is cast to CacheSnapshot, so any other argument type throws
        // ClassCastException; the callee's result is returned unchanged.
        return ExoVideoPlatformView.logCacheSize2(this.keepRange, this.offset, this.key, this.format, this.durationUs, this.sizeBytes, this.startBytes, this.mimeType, this.label, this.timeoutMs, (CacheSnapshot) event);
    }
}
