/*
 * Hands audio from the capture side to an AudioBypass worker queue; the selector fixes the
 * source. Selector 0 is the buffer stage's listener: each cached EncodedChunk goes on the queue as
 * a TAP-mode TimedPacket. Selector 1 is the tap pipeline's sample sink: each AudioPacket goes on
 * the queue as a ChunkResult. Like enqueueChunk, a full queue loses its oldest entry and the offer
 * is tried once more.
 */
package io.telrivo.player;

public final class ChunkListener implements kotlin.jvm.functions.Function1 {
    public final AudioBypass bypass;
    public final int selector;

    public ChunkListener(AudioBypass bypass, int selector) {
        this.bypass = bypass;
        this.selector = selector;
    }

    /** Called by the buffer stage for each chunk of the current seek generation. */
    public final void onChunk(EncodedChunk chunk) {
        invoke(chunk);
    }

    /** Called by the tap pipeline for each captured block. */
    public final Object onPacket(Object packet) {
        return invoke(packet);
    }

    @Override
    public final Object invoke(Object value) {
        ChunkEvent event = selector == 0
                ? new TimedPacket((EncodedChunk) value, bypass.anchorPosition, CacheMode.TAP)
                : new ChunkResult((AudioPacket) value);
        if (!bypass.running) {
            return kotlin.Unit.INSTANCE;
        }
        if (!bypass.queue.offer(event)) {
            bypass.queue.poll();
            bypass.queue.offer(event);
        }
        return kotlin.Unit.INSTANCE;
    }
}
