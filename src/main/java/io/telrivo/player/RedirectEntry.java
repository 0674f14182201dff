/*
 * One redirect landing held by RedirectCache: the uri a request ended at, and when it was stored.
 */
package io.telrivo.player;

import android.net.Uri;

public final class RedirectEntry {
    public final Uri landingUri;
    public final long storedAtMs;

    public RedirectEntry(Uri landingUri, long storedAtMs) {
        this.landingUri = landingUri;
        this.storedAtMs = storedAtMs;
    }
}
