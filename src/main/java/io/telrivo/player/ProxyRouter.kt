/*
 * Picks a Proxy for each outgoing URL connection and guards the process-wide ProxySelector.
 * openProxiedConnection classifies the host through isLocalOrPrivateHost, which parses literal
 * addresses with parseHostAddress and tests them with isNonPublicAddress. It then reads
 * proxyConfig, and only when no explicit Proxy results does it call reinstallSelector and open a
 * plain connection. reinstallSelector does nothing until enabled is set, and
 * readSystemProxySettings stands apart, reporting the device's default proxy as a map.
 */
package io.telrivo.player

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URL
import java.util.Locale

/**
 * Decides how outgoing connections are proxied. Local and private hosts always go
 * direct; other hosts follow the configured mode ("off", "manual", or otherwise the
 * default ProxySelector, which this router keeps pointed at [ManualProxySelector]
 * while it is enabled).
 */
internal object ProxyRouter {
    private const val TAG = "ProxyRouting"

    /** True while this router's selector should be the process default. */
    var enabled: Boolean = false

    /** Set once the default-network callback is registered; reset if registration fails. */
    @JvmField var initialized: Boolean = false

    /** The system proxy settings last read and reported. */
    @JvmField var lastSystemProxy: Map<String, Any?>? = null

    /** Channel the system proxy changes are sent to. */
    @JvmField var proxyChannel: MethodChannel? = null

    /**
     * Volatile, so a replacement set on any thread is seen by the next connection opened on
     * another.
     */
    @Volatile @JvmField
    var proxyConfig: ProxyRouteConfig = ProxyRouteConfig("system", null, 0, null)

    /**
     * Bound to the main looper, so the tasks scheduled below run on the main thread whichever
     * thread calls scheduleRefresh.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // The selector that was the default before this router last installed its own.
    @JvmField var previousSelector: ProxySelector? = null

    /** Posts the router's main-thread tasks, one of them a second later. */
    fun scheduleRefresh(context: Context) {
        val handler = mainHandler
        handler.post(ReinstallSelectorTask(0))
        handler.postDelayed(ReinstallSelectorTask(1), 1000L)
        handler.post(DispatchTask(7, context))
    }

    /**
     * Makes [ManualProxySelector] the process default again if something else replaced it
     * while the router is enabled.
     */
    @Synchronized
    fun reinstallSelector() {
        // While disabled, whatever selector is installed is left alone.
        if (!enabled) return
        val current = ProxySelector.getDefault()
        // Already installed: nothing to swap, and previousSelector keeps its value.
        if (current === ManualProxySelector.INSTANCE) return
        // reinstating is true when a selector was remembered from an earlier install, so only
        // those later swaps are logged; the selector just displaced then replaces the remembered
        // one.
        val reinstating = previousSelector != null
        previousSelector = current
        ProxySelector.setDefault(ManualProxySelector.INSTANCE)
        if (reinstating) {
            Log.i(TAG, "[PROXY] selector re-installed (the system replaced it)")
        }
    }

    /**
     * Reads the system's default proxy: host, port, exclusion list and whether only a
     * PAC file is configured.
     */
    @JvmStatic fun readSystemProxySettings(context: Context): Map<String, Any?> {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // runCatching turns any exception from reading defaultProxy into null, so a missing
        // service, a failed read or no proxy all give the empty map.
        val proxy = connectivityManager?.runCatching { defaultProxy }?.getOrNull()
        if (proxy == null) {
            return mapOf(
                "host" to "",
                "port" to 0,
                "exclusions" to emptyList<String>(),
                "pac" to false,
            )
        }
        val host = proxy.host.orEmpty()
        val port = proxy.port
        val pacFileUrl = proxy.pacFileUrl
        // A PAC URL whose string form is empty counts as no PAC.
        val hasPac = pacFileUrl != null && pacFileUrl.toString().isNotEmpty()
        // Example: host proxy.lan, port 0 and a PAC URL give host "", port 0 and pac true; the
        // same host on port 8080 gives port 8080 and pac false.
        return mapOf(
            "host" to if (port > 0) host else "",
            "port" to if (port > 0) port else 0,
            "exclusions" to (proxy.exclusionList?.toList() ?: emptyList()),
            // PAC is reported only when there is no usable host and port.
            "pac" to (hasPac && (host.isEmpty() || port <= 0)),
        )
    }

    /**
     * A protocol outside this set, or a null one, always connects without a proxy.
     */
    @JvmField val supportedSchemes = setOf("http", "https", "ws", "wss")

    /**
     * Opens a connection to [url]. Local hosts and unsupported schemes go direct; other
     * hosts use the configured mode. When no explicit proxy applies, the router's
     * selector is reinstalled first and the default selector decides.
     */
    @JvmStatic @Throws(IOException::class)
    fun openProxiedConnection(url: URL): HttpURLConnection {
        val host = url.host
        val protocol = url.protocol?.lowercase(Locale.ROOT)
        val proxy: Proxy? = if (host.isNullOrEmpty() || protocol !in supportedSchemes || isLocalOrPrivateHost(host)) {
            Proxy.NO_PROXY
        } else {
            // Read once, so mode and manualProxy come from the same config even if another thread
            // replaces it meanwhile.
            val config = proxyConfig
            when (config.mode) {
                "off" -> Proxy.NO_PROXY
                "manual" ->
                    config.manualProxy
                        ?: throw IOException("Manual proxy is enabled without a usable proxy endpoint")
                // Any other mode leaves the choice to the default ProxySelector.
                else -> null
            }
        }
        return if (proxy != null) {
            url.openConnection(proxy) as HttpURLConnection
        } else {
            // Runs only when no explicit Proxy was chosen; a connection opened with an explicit
            // Proxy does not consult the default selector.
            reinstallSelector()
            url.openConnection() as HttpURLConnection
        }
    }

    /**
     * Shape check only: four dot-separated groups of one to three digits, with ranges checked in
     * parseHostAddress.
     */
    private val ipv4Regex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /**
     * True for hosts that stay on the local network: loopback, any-local, link-local,
     * site-local, carrier-grade NAT and unique-local literals, `localhost`, names ending
     * in `.localhost` or `.local`, single-label names, and plex.direct names whose first
     * label encodes such an IPv4 address.
     */
    @JvmStatic fun isLocalOrPrivateHost(rawHost: String): Boolean {
        // Removes brackets from IPv6 URL hosts and a trailing root dot, so [::1] and localhost.
        // both match the rules below.
        val host = rawHost.trim().trim('[', ']').trimEnd('.').lowercase(Locale.ROOT)
        parseHostAddress(host)?.let { return it.isNonPublicAddress() }
        if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return true
        // A single-label name only resolves on the local network.
        if ('.' !in host) return true
        if (host.endsWith(".plex.direct")) {
            // The first label carries the server's address with '-' in place of '.'.
            parseHostAddress(host.substringBefore('.').replace('-', '.'))
                ?.takeIf { it is Inet4Address }?.let { return it.isNonPublicAddress() }
        }
        return false
    }

    private fun parseHostAddress(host: String): InetAddress? {
        // Only dotted quads and strings with a colon pass, so ordinary host names return null
        // instead of reaching getByName.
        if (!ipv4Regex.matches(host) && ':' !in host) return null
        // A dotted quad with an octet above 255 is not an address.
        if (ipv4Regex.matches(host) && host.split('.').any { it.toInt() > 255 }) return null
        // Any parse failure becomes null, which isLocalOrPrivateHost treats as not a literal.
        return runCatching { InetAddress.getByName(host) }.getOrNull()
    }

    /**
     * The built-in checks come first; for IPv4, site-local covers 10/8, 172.16/12 and 192.168/16,
     * leaving only carrier-grade NAT and IPv6 unique-local to test by hand.
     */
    private fun InetAddress.isNonPublicAddress(): Boolean {
        if (isLoopbackAddress || isAnyLocalAddress || isLinkLocalAddress || isSiteLocalAddress) return true
        // The raw bytes are in network order. Example: fd12::1 has first byte 0xfd, and 0xfd and
        // 0xfe is 0xfc, so fd00::/8 matches just as fc00::/8 does.
        val b = address
        if (this is Inet4Address) {
            val first = b[0].toInt() and 0xff
            val second = b[1].toInt() and 0xff
            // 100.64.0.0/10 carrier-grade NAT
            if (first == 100 && second in 64..127) return true
        } else if (this is Inet6Address) {
            // fc00::/7 unique-local
            if ((b[0].toInt() and 0xfe) == 0xfc) return true
        }
        return false
    }
}
