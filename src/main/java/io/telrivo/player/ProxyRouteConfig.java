/*
 * Immutable value describing connection routing: a mode string, an optional manual proxy and port,
 * and optional credentials. equals compares all four fields, with null-tolerant checks for the
 * object fields. hashCode combines the same fields with a multiplier of 31, so equal configs hash
 * alike.
 */
package io.telrivo.player;

import java.net.PasswordAuthentication;
import java.net.Proxy;

public final class ProxyRouteConfig {

    public final PasswordAuthentication credentials;
    public final Proxy manualProxy;
    public final int manualPort;
    public final String mode;

    public ProxyRouteConfig(String mode, Proxy manualProxy, int manualPort, PasswordAuthentication credentials) {
        this.mode = mode;
        this.manualProxy = manualProxy;
        this.manualPort = manualPort;
        this.credentials = credentials;
    }

    @Override
    public boolean equals(java.lang.Object other) {
        boolean result;
        if (this == other) {
            result = true;
        } else if (!(other instanceof ProxyRouteConfig)) {
            result = false;
        } else {
            ProxyRouteConfig o = (ProxyRouteConfig) other;
            if (!java.util.Objects.equals(mode, o.mode)) {
                result = false;
            } else if (!java.util.Objects.equals(manualProxy, o.manualProxy)) {
                result = false;
            } else if (manualPort != o.manualPort) {
                result = false;
            } else if (!java.util.Objects.equals(credentials, o.credentials)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = mode.hashCode() * 31;
        Proxy proxy = manualProxy;
        // A null proxy or null credentials contribute 0. For example, mode m with null, 0, null
        // hashes to m.hashCode() * 31 * 31 * 31.
        return ((hash + (proxy != null ? proxy.hashCode() : 0)) * 31
                + Integer.hashCode(manualPort)) * 31
                + (credentials != null ? credentials.hashCode() : 0);
    }

    @Override
    public java.lang.String toString() {
        return "RouteConfig(mode=" + mode + ", manual=" + manualProxy + ", manualPort=" + manualPort
                + ", login=" + credentials + ")";
    }
}
