/*
 * Immutable record of a cache position for one key: the play byte, the bytes available ahead of it
 * and the cache space. copyWith produces updated copies that keep the cache space.
 */
package io.telrivo.player;

public final class CacheSnapshot {
    public final long aheadBytes;

    public final long cacheSpaceBytes;

    public final String key;

    public final long playByte;

    public CacheSnapshot(String key, long playByte, long aheadBytes, long cacheSpaceBytes) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.playByte = playByte;
        this.aheadBytes = aheadBytes;
        this.cacheSpaceBytes = cacheSpaceBytes;
    }

    /**
     * Keeps only cacheSpaceBytes from snapshot and takes the rest from the arguments; for example,
     * (a, 10, 5, 1000) updated with (b, 0, 20) gives (b, 0, 20, 1000). snapshot must not be null.
     */
    public static CacheSnapshot copyWith(CacheSnapshot snapshot, String key, long playByte, long aheadBytes) {
        long cacheSpace = snapshot.cacheSpaceBytes;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        return new CacheSnapshot(key, playByte, aheadBytes, cacheSpace);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Snapshot(key=");
        sb.append(this.key);
        sb.append(", playByte=");
        sb.append(this.playByte);
        sb.append(", aheadBytes=").append(this.aheadBytes).append(", cacheSpaceBytes=");
        return sb.append(this.cacheSpaceBytes).append(")").toString();
    }

    /**
     * With bit 0 of mask set, str is ignored and the key becomes an empty string; all three counts
     * start at 0.
     */
    public CacheSnapshot(int mask, String str) {
        this((mask & 1) != 0 ? "" : str, 0L, 0L, 0L);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheSnapshot)) {
            return false;
        }
        CacheSnapshot other = (CacheSnapshot) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.key, other.key)) {
            return false;
        }
        if (this.playByte != other.playByte) {
            return false;
        }
        if (this.aheadBytes != other.aheadBytes) {
            return false;
        }
        return this.cacheSpaceBytes == other.cacheSpaceBytes;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold over key, playByte, aheadBytes and cacheSpaceBytes in that order,
        // covering the same fields that equals compares.
        return Long.hashCode(this.cacheSpaceBytes) + ((Long.hashCode(this.aheadBytes) + ((Long.hashCode(this.playByte) + (this.key.hashCode() * 31)) * 31)) * 31);
    }
}
