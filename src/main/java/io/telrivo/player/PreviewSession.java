/*
 * Builds a scrub-preview pipeline for one media request and keeps it until release. A local file
 * is read through the request's own factory. Otherwise the request's seek map gives two byte
 * offsets, and reads go through a SegmentIndexHolder that uses the request's cache and counts
 * bytes into bytesRead. That source and an extractors factory are combined with objects built
 * around the request's cacheKey and a height derived from previewWidth, ending in the y2.b_2
 * stored as extractor, which release closes.
 */
package io.telrivo.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.SeekMap;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewSession {
    public final ScrubPreviews player;
    public final Uri uri;
    public final String tag;
    public boolean isLocal;
    public final int previewWidth;
    public final y2.b_2 extractor;
    public final AtomicLong bytesRead;
    public int pendingCount;

    public PreviewSession(ScrubPreviews scrubPreviews, MediaRequest mediaRequest) {
        DataSource.Factory upstreamSource;
        Uri dataSpecUri;
        Context context = scrubPreviews.context;
        String logTag = scrubPreviews.logTag;
        Intrinsics.checkNotNullParameter(mediaRequest, "r");
        this.player = scrubPreviews;
        this.uri = mediaRequest.uri;
        this.tag = mediaRequest.cacheKey;
        this.previewWidth = mediaRequest.width;
        this.bytesRead = new AtomicLong(0L);
        boolean localFile = mediaRequest.isLocalFile;
        if (localFile) {
            upstreamSource = mediaRequest.dataSourceFactory;
            dataSpecUri = this.uri;
        } else {
            SeekMap targetID = mediaRequest.seekMap;
            // A non-local request must carry a seek map and a cache; these checks throw if either
            // is null.
            Intrinsics.checkNotNull(targetID);
            // start is the byte position of the seek point for time 0.
            long start = targetID.getSeekPoints(0L).first.position;
            long pendingID;
            // With a known positive duration, the end offset is the seek point position at that
            // duration, raised to at least start + 1, so start 4096 and end 4000 give 4097.
            // C.TIME_UNSET or a non-positive duration leaves it unbounded at Long.MAX_VALUE.
            if (targetID.getDurationUs() != -9223372036854775807L && targetID.getDurationUs() > 0L) {
                pendingID = targetID.getSeekPoints(targetID.getDurationUs()).first.position;
                long targetSize = 1L + start;
                if (pendingID < targetSize) {
                    pendingID = targetSize;
                }
            } else {
                pendingID = Long.MAX_VALUE;
            }
            long kilobyte = 1024;
            dataSpecUri = this.uri;
            // Integer division, used only for the log: 5000 bytes prints as 4KB.
            long headerKb = start / kilobyte;
            long tailKb = pendingID / kilobyte;

            Log.i(logTag, "[PREVIEW] regions: header < " + headerKb + "KB, tail >= " + tailKb + "KB");

            t0.t_2 cache = mediaRequest.cache;
            Intrinsics.checkNotNull(cache);

            DataSource.Factory targetID2 = mediaRequest.dataSourceFactory;
            String sessionTag = scrubPreviews.logTag;

            // The two offsets go in as start then end, with the shared counter and the logger tag
            // as the label.
            upstreamSource = new SegmentIndexHolder(
                    cache, targetID2, start, pendingID, this.bytesRead, sessionTag);
        }
        a6.r_2 loadData = new a6.r_2(11);
        m0.i0_2 matroskaInfo = null;
        ExtractorSetup segmentDataToken = new ExtractorSetup(context, null, loadData);
        ExtractorsFactoryAdapter extractorsFactory = new ExtractorsFactoryAdapter(segmentDataToken, 12);
        i1.s_2 scoreKey = new i1.s_2(upstreamSource, extractorsFactory);
        // The height is 9/16 of the width, rounded down and at least 1: a width of 320 gives 180,
        // and a width of 1 gives 0, which is raised to 1.
        int i3 = this.previewWidth * 9 / 16;
        if (i3 < 1) {
            i3 = 1;
        }
        m0.e0_2 dataSpecHeaders = new m0.e0_2();
        m0.h0 uriSharing = new m0.h0();
        List segments = Collections.EMPTY_LIST;
        x3.b2_2 keyCount = x3.b2_2.s;
        m0.j0_2 rangeArray = new m0.j0_2();
        m0.m0_2 maxStartBytesInclusive = m0.m0_2.d;
        String scoreKey2 = mediaRequest.cacheKey;
        boolean headerUri = uriSharing.b == null || uriSharing.a != null;
        android.support.v4.media.session.b_2.t(headerUri);

        int headerScore = this.previewWidth;

        m0.l0_2 targetDataSpec = new m0.l0_2(dataSpecUri, null,
                uriSharing.a != null ? new m0.i0_2(uriSharing) : matroskaInfo,
                null, segments, scoreKey2, keyCount, -9223372036854775807L);

        m0.g0_2 dataSpecScore = new m0.g0_2(dataSpecHeaders);
        m0.k0_2 dataSpecRanges = new m0.k0_2(rangeArray);
        m0.t0_2 mt = m0.t0_2.L;
        m0.q0_2 mediaData = new m0.q0_2(
                "", dataSpecScore, targetDataSpec, dataSpecRanges, mt, maxStartBytesInclusive);
        i.p_2 previewVideo = new i.p_2(context, mediaData);
        // Both the local and the cached path end up as the source given here.
        previewVideo.f = scoreKey;

        List codecs = PreviewCodecs.entries;
        previewVideo.e_3 = new PreviewCodecSelector(4, androidx.media3.exoplayer.mediacodec.w_2.c);

        previewVideo.d = v0.t1_2.c;
        u0.h0 scaleClip = new u0.h0(-1, i3);
        previewVideo.c = a.a_2.C(scaleClip);
        y2.b_2 streamPlayer = new y2.b_2(previewVideo);
        this.extractor = streamPlayer;

        String cacheType = localFile ? "local file" : "disk cache";

        Log.i(logTag, "[PREVIEW] session start (" + cacheType + ") " + headerScore + "px");
    }

    public final void release() {
        try {
            this.extractor.close();
        } catch (Exception e) {
            Log.w(this.player.logTag, "[PREVIEW] close: " + e.getMessage());
        }
    }
}
