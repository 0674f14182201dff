/*
 * Routes each URI using ProxyRouter.proxyConfig as read at call time. Targets that must not be
 * proxied get NO_PROXY, "off" goes direct, "manual" uses the configured proxy, and any other mode
 * defers to ProxyRouter.previousSelector.
 */
package io.telrivo.player;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

/** Chooses proxies according to the configured route mode. */
public final class ManualProxySelector extends ProxySelector {

	/**
	 * Shared instance with no state of its own; every setting is read from ProxyRouter on each
	 * call.
	 */
	public static final ManualProxySelector INSTANCE = new ManualProxySelector();

    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) return CollectionsKt.listOf(Proxy.NO_PROXY);
        final String host = uri.getHost();
        if (host == null) return CollectionsKt.listOf(Proxy.NO_PROXY);

        final String scheme = uri.getScheme();
        // The scheme is lowercased with Locale.ROOT before the lookup in supportedSchemes, so
        // mixed-case schemes match; a null scheme is passed as null.
        if (!CollectionsKt.contains(ProxyRouter.supportedSchemes, scheme == null
                ? null : scheme.toLowerCase(Locale.ROOT))) {
            return CollectionsKt.listOf(Proxy.NO_PROXY);
        }
        // Local or private hosts bypass the proxy in every mode.
        if (ProxyRouter.isLocalOrPrivateHost(host)) return CollectionsKt.listOf(Proxy.NO_PROXY);

        final ProxyRouteConfig config = ProxyRouter.proxyConfig;
        switch (config.mode) {
            case "off":
                return CollectionsKt.listOf(Proxy.NO_PROXY);
            case "manual": {
                final Proxy manual = config.manualProxy;
                // With no manual proxy configured, an empty list is returned instead of a direct route.
                return manual != null ? CollectionsKt.listOf(manual) : CollectionsKt.emptyList();
            }
            default: {
                final ProxySelector prev = ProxyRouter.previousSelector;
                if (prev != null) {
                    // A null list from the previous selector falls back to a direct connection.
                    final List<Proxy> fromPrev = prev.select(uri);
                    if (fromPrev != null) return fromPrev;
                }
                return CollectionsKt.listOf(Proxy.NO_PROXY);
            }
        }
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // In manual mode, failures are not passed to the previous selector, since select did not
        // consult it for the proxied routes.
        if ("manual".equals(ProxyRouter.proxyConfig.mode)) return;
        final ProxySelector prev = ProxyRouter.previousSelector;
        if (prev != null) prev.connectFailed(uri, sa, ioe);
    }
}
