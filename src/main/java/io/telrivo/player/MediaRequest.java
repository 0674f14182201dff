/*
 * Immutable bundle of a request's URI, key, byte offset and length, flags, fragment-cache switch
 * and options, metadata template, upstream factory and reply callback.
 */
package io.telrivo.player;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

/**
 * Arguments of a media request together with the upstream factory and the reply callback.
 */
public final class MediaRequest {
    public final Uri uri;
    public final String key;
    public final long offset;
    public final long length;
    public final int flags;
    public final boolean enabled;
    public final t0.t_2 options;
    public final o1.c0_2 metadata;
    public final s0.h_2 upstream;
    public final t5.l reply;

    public MediaRequest(Uri uri, String key, long offset, long length, int flags,
                        boolean enableFragmentCache, t0.t_2 fragmentCacheOptions,
                        o1.c0_2 metadataTemplate, s0.h_2 upstream,
                        t5.l reply) {
        // Only key, upstream and reply are null-checked; uri, the cache options and the metadata
        // template may be null.
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(upstream, "upstream");
        Intrinsics.checkNotNullParameter(reply, "reply");

        this.uri = uri;
        this.key = key;
        this.offset = offset;
        this.length = length;
        this.flags = flags;
        // The enableFragmentCache argument is stored under the name enabled.
        this.enabled = enableFragmentCache;
        this.options = fragmentCacheOptions;
        this.metadata = metadataTemplate;
        this.upstream = upstream;
        this.reply = reply;
    }
}
