/*
 * A transfer listener whose only effect is in onBytesTransferred; the start, initializing and end
 * callbacks just check dataSpec for null. The counter is added to with addAndGet, so several
 * sources can report concurrently.
 */
package io.telrivo.player;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import kotlin.jvm.internal.Intrinsics;

/** Adds the bytes of non-network transfers to the owner's counter. */
public final class ByteCountingListener implements TransferListener {
    public final FrameCounters owner;

    public ByteCountingListener(FrameCounters owner) {
        this.owner = owner;
    }

    @Override
    public final void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
        // Network transfers and non-positive counts are skipped, so a zero-byte callback leaves
        // the counter unchanged.
        if (!isNetwork && bytesTransferred > 0) {
            this.owner.localBytesRead.addAndGet((long) bytesTransferred);
        }
    }

    @Override
    public final void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
    }

    @Override
    public final void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
    }

    @Override
    public final void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
    }
}
