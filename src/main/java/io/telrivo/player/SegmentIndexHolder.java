/*
 * Both constructors fill the same six Object fields with different types, so each method works
 * only on an instance built the matching way. createDataSource expects the first constructor's
 * factory, cache, AtomicLong and tag. withNewRepresentation and the segment methods cast to the
 * representation, the index and the shift from the second constructor. withNewRepresentation
 * returns a fresh holder that carries over the bytesLoaded and cache values, with a shift chosen
 * from how the old and new indexes meet; the segment methods add or subtract that shift around
 * calls on the held index.
 */
package io.telrivo.player;

import androidx.media3.datasource.DataSource;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Intrinsics;

/**
 * Serves two roles. As a DataSource.Factory it reads through the cache, with the upstream
 * wrapped in a PreviewDataSource bounded by two byte offsets. Built with a representation
 * it holds that representation's segment index and a segment number shift.
 */
public final class SegmentIndexHolder implements DataSource.Factory {
    public final Object cache;
    public final Object upstream;
    /**
     * In the factory role this is the first byte offset passed to PreviewDataSource; in the
     * representation role it is the value passed as now.
     */
    public final long periodStartUs;
    /**
     * In the factory role this is the second byte offset; in the representation role it is the
     * segment number shift.
     */
    public final long offsetUs;
    public final Object bytesLoaded;
    /**
     * Holds the tag string in the factory role and the y0.i_2 index, possibly null, in the
     * representation role.
     */
    public final Object segmentIndex;

    public SegmentIndexHolder(
        t0.t_2 cache,
        DataSource.Factory upstream,
        long periodStartUs,
        long offsetUs,
        AtomicLong bytesLoaded,
        String tag
    ) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        Intrinsics.checkNotNullParameter(upstream, "upstream");
        Intrinsics.checkNotNullParameter(tag, "tag");
        this.cache = cache;
        this.upstream = upstream;
        this.periodStartUs = periodStartUs;
        this.offsetUs = offsetUs;
        this.bytesLoaded = bytesLoaded;
        this.segmentIndex = tag;
    }

    @Override
    public DataSource createDataSource() {
        String segmentIndex = (String) this.segmentIndex;
        DataSource.Factory rangeParseFactory = new i.l();

        t0.t_2 cache = (t0.t_2) this.cache;

        DataSource.Factory upstreamFactory = (DataSource.Factory) this.upstream;

        // Each call builds a new upstream source, so returned sources share only the bytesLoaded
        // counter, not upstream state.
        DataSource upstreamSource = upstreamFactory.createDataSource();
        Intrinsics.checkNotNullExpressionValue(upstreamSource, "createDataSource(...)");
        AtomicLong bytesLoaded = (AtomicLong) this.bytesLoaded;

        String segLabel = (String) this.segmentIndex;

        long rangeEnd = this.periodStartUs;
        long rangeStartBytes = this.offsetUs;

        // periodStartUs and offsetUs are passed in that order as PreviewDataSource's two bounds,
        // together with the shared counter and the tag.
        PreviewDataSource rangeSource = new PreviewDataSource(
                upstreamSource, rangeEnd, rangeStartBytes, bytesLoaded, segLabel);

        DataSource cacheReadSource = rangeParseFactory.createDataSource();

        // The cache, the bounded upstream and the cache read source are combined here, and the
        // result is labelled with the tag through PreviewDataSource2.
        t0.e_2 cacheDataSource = new t0.e_2(cache, rangeSource, cacheReadSource, null, 0, null);
        return new PreviewDataSource2(segmentIndex, cacheDataSource);
    }

    public final SegmentIndexHolder withNewRepresentation(long now, z0.m_2 representation) throws i1.b_2 {
        // this.upstream is cast to z0.m_2, so calling this on a factory-role holder throws
        // ClassCastException.
        y0.i_2 oldIndex = ((z0.m_2) this.upstream).d();
        y0.i_2 newIndex = representation.d();
        // With no old index, the new holder carries a null index and the unchanged shift.
        if (oldIndex == null) {
            return new SegmentIndexHolder(now, representation, (z0.b_2) this.bytesLoaded, (j1.f_2) this.cache, this.offsetUs, oldIndex);
        }
        // If the old index's p() is false, or v(now) gives 0 below, the new index is adopted with
        // the shift unchanged.
        if (!oldIndex.p()) {
            return new SegmentIndexHolder(now, representation, (z0.b_2) this.bytesLoaded, (j1.f_2) this.cache, this.offsetUs, newIndex);
        }
        long nowIndex = oldIndex.v(now);
        if (nowIndex == 0) {
            return new SegmentIndexHolder(now, representation, (z0.b_2) this.bytesLoaded, (j1.f_2) this.cache, this.offsetUs, newIndex);
        }

        long firstIndex = oldIndex.r();
        long durationUs = oldIndex.b(firstIndex);
        // For example, firstIndex 10 and nowIndex 5 give lastIndex 14.
        long lastIndex = (nowIndex + firstIndex) - 1;
        long nowUs = oldIndex.b(lastIndex);
        long endUs = nowUs + oldIndex.f(lastIndex, now);
        long newFirstIndex = newIndex.r();
        long newStartUs = newIndex.b(newFirstIndex);

        long segmentNumShift = this.offsetUs;

        long totalLoaded;
        long nowEndUs = endUs;
        // In the contiguous case the shift grows by the old numbers past the new first one:
        // nowIndex 5, firstIndex 10, newFirstIndex 0 and shift 2 give 5 + 10 - 0 + 2 = 17.
        if (nowEndUs == newStartUs) {
            long newFirstIndex2 = (nowIndex + firstIndex) - newFirstIndex;
            totalLoaded = newFirstIndex2 + segmentNumShift;
        } else {
            // A new start later than the old end throws i1.b_2, so no holder is returned across a
            // gap.
            if (nowEndUs < newStartUs) {
                throw new i1.b_2();
            }
            // In the overlapping case the shift is derived from whichever of the two start values
            // comes first, looking it up in the other index.
            if (newStartUs < durationUs) {
                long searchForTimeUs = firstIndex;
                long index = newIndex.c(durationUs, now);
                totalLoaded = segmentNumShift - (index - searchForTimeUs);
            } else {
                long newFirstIndex3 = oldIndex.c(newStartUs, now) - newFirstIndex;
                totalLoaded = newFirstIndex3 + segmentNumShift;
            }
        }
        return new SegmentIndexHolder(now, representation, (z0.b_2) this.bytesLoaded, (j1.f_2) this.cache, totalLoaded, newIndex);
    }

    public final long getSegmentEndTimeUs(long startTimeUs) {
        y0.i_2 index = (y0.i_2) this.segmentIndex;
        // getClass() serves as a null check here: a holder carrying no index throws
        // NullPointerException.
        index.getClass();
        long segmentCount = index.i(this.periodStartUs, startTimeUs);
        // Example: if i returns 3 and the shift is 2, segmentNum is 5; if x then returns 4, the
        // result is 5 + 4 - 1 = 8.
        long segmentNum = segmentCount + this.offsetUs;
        index.getClass();
        long durationUs = index.x(this.periodStartUs, startTimeUs);
        return (segmentNum + durationUs) - 1;
    }

    public final long getFirstSegmentIndex() {
        y0.i_2 index = (y0.i_2) this.segmentIndex;
        index.getClass();
        // Unlike the other segment methods, this result is not adjusted by the shift.
        return index.v(this.periodStartUs);
    }

    public final long getSegmentStartTimeUs(long segmentIndex) {
        long segmentNum = getSegmentIndex(segmentIndex);
        y0.i_2 index = (y0.i_2) this.segmentIndex;
        index.getClass();
        // The shift is removed before asking the index, and the result is added to getSegmentIndex
        // of the same argument.
        long segmentTimeUs = index.f(segmentIndex - this.offsetUs, this.periodStartUs);
        return segmentNum + segmentTimeUs;
    }

    public final long getSegmentIndex(long timeUs) {
        y0.i_2 index = (y0.i_2) this.segmentIndex;
        index.getClass();
        // The shift is subtracted from the argument before the lookup, e.g. 12 with a shift of 2
        // looks up 10.
        long segmentIndex = index.b(timeUs - this.offsetUs);
        return segmentIndex;
    }

    public final boolean isSegmentAvailable(long segmentNumberUs, long availabilityTimeUs) {
        y0.i_2 index = (y0.i_2) this.segmentIndex;
        index.getClass();
        // -9223372036854775807L is media3's C.TIME_UNSET, meaning no availability time, which
        // counts as available. The checks short-circuit, so getSegmentStartTimeUs runs only when
        // both earlier tests fail.
        return index.p() || availabilityTimeUs == -9223372036854775807L || getSegmentStartTimeUs(segmentNumberUs) <= availabilityTimeUs;
    }

    /**
     * The representation-role constructor does no null checks, so a null index is accepted.
     */
    public SegmentIndexHolder(long periodStartUs, z0.m_2 upstream, z0.b_2 bytesLoaded, j1.f_2 cache, long offsetUs, y0.i_2 segmentIndex) {
        this.periodStartUs = periodStartUs;
        this.upstream = upstream;
        this.bytesLoaded = bytesLoaded;
        this.offsetUs = offsetUs;
        this.cache = cache;
        this.segmentIndex = segmentIndex;
    }
}
