/*
 * Holds a Uri and two strings in final fields set once by the constructor.
 */
package io.telrivo.player;

import android.net.Uri;

public final class UriRequest {
    public final Uri input;
    public final String cache;
    public final String key;

    public UriRequest(Uri input, String cache, String key) {
        this.input = input;
        this.cache = cache;
        this.key = key;
    }
}
