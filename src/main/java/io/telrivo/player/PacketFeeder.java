/*
 * Callback with two behaviours chosen by kind. Kind 0 wraps an EncodedChunk into a TimedPacket and
 * keeps offering it to the AudioBypass queue until it is accepted or no longer wanted, returning
 * whether it got in. Any other kind passes the Long argument to enqueueChunk with the request's
 * session id.
 */
package io.telrivo.player;

import java.util.concurrent.TimeUnit;

public final class PacketFeeder implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final AudioBypass owner;
    public final AudioBypassStartRequest source;

    public PacketFeeder(AudioBypass audioBypass, AudioBypassStartRequest audioBypassStartRequest, int kind) {
        this.kind = kind;
        this.owner = audioBypass;
        this.source = audioBypassStartRequest;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean zOffer;
        switch (this.kind) {
            case 0:
                EncodedChunk encodedChunk = (EncodedChunk) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(encodedChunk, "pkt");
                io.telrivo.player.AudioBypass audioBypass = this.owner;
                io.telrivo.player.AudioBypassStartRequest request = this.source;
                long sessionId = request.sessionId;
                audioBypass.getClass();
                io.telrivo.player.TimedPacket packet = new io.telrivo.player.TimedPacket(encodedChunk, sessionId, io.telrivo.player.CacheMode.DISK);
                // keep retrying while the bypass still runs in disk mode for this chunk's epoch
                while (true) {
                    // Besides the bypass states named above, an interrupted thread also stops the
                    // retries and returns false without touching the queue.
                    if (!audioBypass.running || audioBypass.mode != io.telrivo.player.CacheMode.DISK || encodedChunk.epoch != audioBypass.epoch.get() || Thread.currentThread().isInterrupted()) {
                        zOffer = false;
                        break;
                    }
                    try {
                        // Each offer waits at most 25 ms, so a full queue is rechecked against
                        // these conditions about 40 times a second; a queue that stays full for
                        // 100 ms costs roughly four attempts.
                        zOffer = audioBypass.queue.offer(packet, 25L, java.util.concurrent.TimeUnit.MILLISECONDS);
                        if (zOffer) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the exception cleared, so code further
                        // up still sees the interruption.
                        Thread.currentThread().interrupt();
                        zOffer = false;
                        break;
                    }
                }
                return Boolean.valueOf(zOffer);
            default:
                this.owner.enqueueChunk((Long) obj, this.source.sessionId);
                return kotlin.Unit.INSTANCE;
        }
    }
}
