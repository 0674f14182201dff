/*
 * Creates a named Android SharedMemory region of the given size, and lowers an existing region's
 * protection to read-only.
 */
package io.telrivo.player;

import android.os.SharedMemory;
import android.system.ErrnoException;
import android.system.OsConstants;

public abstract class SharedMemoryUtil {

    public static SharedMemory createSharedMemory(int size) throws ErrnoException {
        return SharedMemory.create("BundleableByteArray", size);
    }

    public static void protectReadOnly(SharedMemory readOnlyMemory) {
        readOnlyMemory.setProtect(OsConstants.PROT_READ);
    }
}
