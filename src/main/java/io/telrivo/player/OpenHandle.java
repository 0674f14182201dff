/*
 * Groups an open ParcelFileDescriptor, its FileHandle callback, a non-fair read-write lock and a
 * volatile closed flag that starts false and is seen across threads without locking.
 */
package io.telrivo.player;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class OpenHandle {
    public final FileHandle callback;
    public final ParcelFileDescriptor fileDescriptor;
    public final ReentrantReadWriteLock lock;

    public volatile boolean closed;

    public OpenHandle(ParcelFileDescriptor parcelFileDescriptor, FileHandle callback) {
        this.fileDescriptor = parcelFileDescriptor;
        this.callback = callback;
        this.lock = new ReentrantReadWriteLock();
    }
}
