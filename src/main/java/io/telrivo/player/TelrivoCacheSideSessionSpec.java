/*
 * Bundles what a cache-side extraction session needs. The caller supplies the cache source and an
 * optional seek-map provider. Each construction adds its own new Demuxer and LeadController and
 * the fixed thread name "exo-cache-side-extract". Equality and hashing cover all five fields.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

/** Immutable dependencies for cache-side extraction session. */
public final class TelrivoCacheSideSessionSpec {
    public final CacheSource cacheSource;
    public final Demuxer demuxer;
    /**
     * The only field that may be null. hashCode maps it to 0, while it dereferences the other four
     * fields directly.
     */
    public final CancelSignal externalSeekMapProvider;
    public final LeadController leadController;
    public final String threadName;

    public TelrivoCacheSideSessionSpec(CacheSource cacheSource, CancelSignal externalSeekMapProvider) {
        // A fresh Demuxer and LeadController are built for each spec. Whether two specs with the
        // same inputs compare equal therefore depends on how those classes define equals.
        Demuxer demuxerFactory = new Demuxer();
        LeadController leadControllerFactory = new LeadController();
        this.cacheSource = cacheSource;
        this.demuxer = demuxerFactory;
        this.externalSeekMapProvider = externalSeekMapProvider;
        this.leadController = leadControllerFactory;
        this.threadName = "exo-cache-side-extract";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TelrivoCacheSideSessionSpec)) {
            return false;
        }
        TelrivoCacheSideSessionSpec o = (TelrivoCacheSideSessionSpec) other;
        if (!Intrinsics.areEqual(this.cacheSource, o.cacheSource) || !Intrinsics.areEqual(this.demuxer, o.demuxer) || !Intrinsics.areEqual(this.externalSeekMapProvider, o.externalSeekMapProvider) || !Intrinsics.areEqual(this.leadController, o.leadController) || !Intrinsics.areEqual(this.threadName, o.threadName)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // cacheSource must be non-null here because it is hashed without a null check.
        int iHashCode = (this.demuxer.hashCode() + (this.cacheSource.hashCode() * 31)) * 31;
        CancelSignal cancelSignal = this.externalSeekMapProvider;
        return this.threadName.hashCode() + ((this.leadController.hashCode() + ((iHashCode + (cancelSignal == null ? 0 : cancelSignal.hashCode())) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "TelrivoCacheSideSessionSpec(cacheSource=" + this.cacheSource + ", demuxer=" + this.demuxer + ", externalSeekMapProvider=" + this.externalSeekMapProvider + ", leadController=" + this.leadController + ", threadName=" + this.threadName + ")";
    }
}
