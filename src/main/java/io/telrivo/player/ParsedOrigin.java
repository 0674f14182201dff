/*
 * Immutable scheme, host and port triple with field-by-field equals, hashCode and toString; the
 * constructor takes the port first.
 */
package io.telrivo.player;

public final class ParsedOrigin {
    public final String scheme;
    public final String host;
    public final int port;

    public ParsedOrigin(int port, String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    /**
     * The origin of an absolute url: scheme and host in lower case, and the port, or 443 for https
     * and 80 for http when none is written. Null when the text has no scheme or host.
     */
    public static ParsedOrigin parse(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        scheme = scheme.toLowerCase(java.util.Locale.ROOT);
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
        }
        return new ParsedOrigin(port, scheme, host.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public int hashCode() {
        // Calls scheme.hashCode() directly, so a null scheme throws NullPointerException here.
        return Integer.hashCode(port) + (scheme.hashCode() * 31 + host.hashCode()) * 31;
    }

    @Override
    public String toString() {
        return "ParsedOrigin(scheme=" + scheme + ", host=" + host + ", port=" + port + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ParsedOrigin)) return false;

        // Checks scheme, then host, then port, and returns false at the first difference.
        ParsedOrigin other = (ParsedOrigin) obj;
        if (!java.util.Objects.equals(this.scheme, other.scheme)) return false;
        if (!java.util.Objects.equals(this.host, other.host)) return false;
        return this.port == other.port;
    }
}
