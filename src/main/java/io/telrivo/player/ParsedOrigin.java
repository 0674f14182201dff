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

    @Override
    public int hashCode() {
        // Calls scheme.hashCode() directly, so a null scheme throws NullPointerException here.
        return Integer.hashCode(port) + unnamed.e_2.e(scheme.hashCode() * 31, 31, host);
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
        if (!u5.i_2.a(this.scheme, other.scheme)) return false;
        if (!u5.i_2.a(this.host, other.host)) return false;
        return this.port == other.port;
    }
}
