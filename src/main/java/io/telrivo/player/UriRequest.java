/*
 * Holds a Uri and two strings in final fields set once by the constructor.
 */
package io.telrivo.player;

import android.net.Uri;

public final class UriRequest {
    public final Uri uri;
    public final String name;
    public final String fileName;

    public UriRequest(Uri uri, String name, String fileName) {
        this.uri = uri;
        this.name = name;
        this.fileName = fileName;
    }
}
