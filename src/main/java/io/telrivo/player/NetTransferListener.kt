/*
 * Counts network bytes into a shared AtomicLong. Media3 data sources report each transfer here,
 * only onBytesTransferred acts, and this class never resets the counter.
 */
package io.telrivo.player

import java.util.concurrent.atomic.AtomicLong
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Adds the bytes of network transfers to [counter]. The counter is atomic because
 * transfers may be reported from more than one thread.
 */
class NetTransferListener(private val counter: AtomicLong) : TransferListener {
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Local reads, such as cache or file sources, and zero-length reports add nothing.
        if (isNetwork && bytesTransferred > 0) counter.addAndGet(bytesTransferred.toLong())
    }
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
}
