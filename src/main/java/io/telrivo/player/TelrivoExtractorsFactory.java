/*
 * Extractor factory around a delegate o1.k_2. Every array the delegate creates passes through b,
 * which replaces or wraps each extractor by type, optionally layering cue-tap, HDR,
 * media-source-cache and media-cache wrappers, and always ends with a SeekResumingExtractor. The
 * setters a, c and f lock this and then the delegate, write the setting into the delegate, and
 * where needed keep a local copy that b reads. Any of the four collaborators may be null, in which
 * case its layer is skipped.
 */
package io.telrivo.player;

import android.net.Uri;

import java.util.Map;

/**
 * Extractors factory that wraps the default extractors with the optional Telrivo wrappers.
 */
public final class TelrivoExtractorsFactory implements o1.q_2 {
    public final o1.k_2 extractorsFactory;
    /**
     * Starts as j1.n_2(7). a() replaces it with the same factory it gives the delegate.
     */
    public l2.k_2 dataSourceFactory;
    public final CueTapCache cueTapCache;
    public final HdrCapabilityChecker hdrCapabilityChecker;
    public final MediaSourceCache mediaSourceCache;
    public final MediaCache mediaCache;
    /**
     * Defaults to true. It selects mode 0 or 2 for l4.d_2 and mode 0 or 1 for o4.i_2.
     */
    public boolean constantBitrateSeeking;

    public TelrivoExtractorsFactory(CueTapCache cueTapCache, HdrCapabilityChecker hdrCapabilityChecker, MediaSourceCache mediaSourceCache, MediaCache mediaCache) {
        this.cueTapCache = cueTapCache;
        this.hdrCapabilityChecker = hdrCapabilityChecker;
        this.mediaSourceCache = mediaSourceCache;
        this.mediaCache = mediaCache;
        this.extractorsFactory = new o1.k_2();
        this.dataSourceFactory = new j1.n_2(7);
        this.constantBitrateSeeking = true;
    }

    public TelrivoExtractorsFactory(HdrCapabilityChecker hdrCapabilityChecker, int flags) {
        // Bit 2 of flags drops the HDR checker, and the other three collaborators are always null.
        // flags 2 gives no checker; flags 1 keeps it.
        this(null, (flags & 2) != 0 ? null : hdrCapabilityChecker, null, null);
    }

    @Override // o1.q_2
    public final synchronized void a(l2.k_2 factory) {
        o1.k_2 delegate = this.extractorsFactory;
        synchronized (delegate) {
            delegate.q = factory;
        }
        this.dataSourceFactory = factory;
    }

    /**
     * Returns a new array of the same length and order. The input array is not modified.
     */
    public final o1.n_2[] b(o1.n_2[] extractors, String uri) {
        int length = extractors.length;
        o1.n_2[] wrapped = new o1.n_2[length];
        for (int i = 0; i < length; i++) {
            o1.n_2 extractor = extractors[i];
            l2.k_2 dataSourceFactory = this.dataSourceFactory;
            // A SubtitleDecoderFactory with sidecar enabled is replaced for this extractor by a
            // copy with sidecar disabled, built from the same font provider and thread state. Any
            // other factory is used as is.
            SubtitleDecoderFactory subtitleDecoderFactory = dataSourceFactory instanceof SubtitleDecoderFactory ? (SubtitleDecoderFactory) dataSourceFactory : null;
            if (subtitleDecoderFactory != null) {
                if (subtitleDecoderFactory.sidecarEnabled) {
                    dataSourceFactory = new SubtitleDecoderFactory(false, subtitleDecoderFactory.fontProvider, subtitleDecoderFactory.threadState);
                } else {
                    dataSourceFactory = subtitleDecoderFactory;
                }
            }
            // g2.f_2 is replaced rather than wrapped, because a new l4.d_2 is built and the
            // original is dropped. The layers then go cue-tap innermost, then HDR, then caching
            // outermost.
            if (extractor instanceof g2.f_2) {
                o1.n_2 baseExtractor = new l4.d_2(this.constantBitrateSeeking ? 0 : 2, dataSourceFactory);
                CueTapCache cueTapCache = this.cueTapCache;
                o1.n_2 trackingSource = cueTapCache != null ? new TrackingExtractor(cueTapCache, baseExtractor, uri) : baseExtractor;
                HdrCapabilityChecker checker = this.hdrCapabilityChecker;
                o1.n_2 source = checker != null ? new TrackingExtractor(checker, trackingSource, uri) : trackingSource;
                MediaSourceCache cacheSource = this.mediaSourceCache;
                extractor = cacheSource != null ? new CachingTrackSource(source, uri, cacheSource) : source;
            } else if ((extractor instanceof i2.p_2) || (extractor instanceof i2.l)) {
                CueTapCache cueTapCache2 = this.cueTapCache;
                if (cueTapCache2 != null) {
                    extractor = new TrackingExtractor(cueTapCache2, extractor, uri);
                }
                HdrCapabilityChecker hdrCapabilityChecker = this.hdrCapabilityChecker;
                if (hdrCapabilityChecker != null) {
                    extractor = new TrackingExtractor(hdrCapabilityChecker, extractor, uri);
                }
                MediaSourceCache mediaSourceCache = this.mediaSourceCache;
                if (mediaSourceCache != null) {
                    extractor = new CachingTrackSource(extractor, uri, mediaSourceCache);
                }
            } else if (extractor instanceof v2.d0_2) {
                extractor = new o4.i_2(this.constantBitrateSeeking ? 0 : 1, dataSourceFactory, new p0.n0_2(0L), new io.flutter.embedding.android.c0_2(3));
            }
            // The media-cache layer applies to every extractor, including types that matched no
            // branch above.
            MediaCache mediaCache = this.mediaCache;
            if (mediaCache != null) {
                extractor = new TrackingExtractor(mediaCache, extractor, uri);
            }
            SeekResumingExtractor seekResumingExtractor = new SeekResumingExtractor(extractor);
            // Set after construction, so each wrapper starts with resumePosition -1.
            seekResumingExtractor.resumePosition = -1L;
            wrapped[i] = seekResumingExtractor;
        }
        return wrapped;
    }

    @Override // o1.q_2
    public final synchronized void c(int flags) {
        o1.k_2 delegate = this.extractorsFactory;
        synchronized (delegate) {
            delegate.r = flags;
        }
    }

    @Override // o1.q_2
    public final synchronized o1.n_2[] e() {
        o1.n_2[] created = this.extractorsFactory.e();
        // No URI is available here, so the wrappers receive an empty string.
        return b(created, "");
    }

    @Override // o1.q_2
    public final synchronized void f(boolean enabled) {
        o1.k_2 delegate = this.extractorsFactory;
        synchronized (delegate) {
            delegate.p = enabled;
        }
        // Affects only later calls to b; arrays already built keep their modes.
        this.constantBitrateSeeking = enabled;
    }

    @Override // o1.q_2
    public final synchronized o1.n_2[] i(Uri uri, Map responseHeaders) {
        o1.n_2[] created = this.extractorsFactory.i(uri, responseHeaders);
        String string = uri.toString();
        return b(created, string);
    }
}
