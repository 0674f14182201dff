/*
 * Keeps a process-wide map from host to pinned certificate hashes, and can install a TLS setup
 * that lets those pins rescue connections the system trust store rejects. install() builds a TLS
 * SSLContext around a PinningTrustManager that wraps the default X509 trust manager. It sets that
 * context's socket factory, together with a PinnedHostnameVerifier built from the previous default
 * verifier, as the HttpsURLConnection defaults. PinningTrustManager calls back into isPinned when
 * the system check fails. isPinned hashes the leaf's DER encoding with SHA-256 and looks the
 * Base64 text up under the normalized host.
 */
package io.telrivo.player;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustedCertificates {
    public static final TrustedCertificates INSTANCE = new TrustedCertificates();
    public static final String TAG = "TrustedCerts";

    /**
     * Host → set of SHA-256 hashes of pinned certificates (URL-safe Base64, no padding).
     */
    public static volatile Object pinnedHosts = k5.m_2.o;
    /**
     * Set only after every install step has succeeded; stays false if any step throws.
     */
    public static boolean pinningInstalled;

    public static void install() {
        try {
            // Get the system trust manager so we delegate the actual chain validation to it
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            ArrayList<TrustManager> x509Managers = new ArrayList<>();
            for (TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    x509Managers.add(tm);
                }
            }
            X509TrustManager systemTrustManager = (X509TrustManager) k5.d_2.V(x509Managers);

            // Configure a SSLContext with our custom TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only the trust manager is supplied; the null key managers and random source leave
            // the context's defaults in place.
            sslContext.init(null, new TrustManager[]{new PinningTrustManager(systemTrustManager)}, null);

            // Set as global defaults for all HttpsURLConnection calls
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            // Wrap the default hostname verifier
            HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(new PinnedHostnameVerifier(defaultHostnameVerifier));

            pinningInstalled = true;
            android.util.Log.i(TAG, "pinning trust installed");
        } catch (Exception e) {
            android.util.Log.w(TAG, "pinning trust not installed: " + e);
        }
    }

    public static boolean isPinned(String hostname, X509Certificate cert) throws CertificateEncodingException {
        // A missing host or certificate never matches, so the caller rethrows the original trust
        // failure.
        if (hostname == null || cert == null) {
            return false;
        }

        Map<String, Set<String>> map = (Map<String, Set<String>>) pinnedHosts;
        // Lookup uses the normalized host, so map keys must already be in normalized form to
        // match.
        String host = normalizeHost(hostname);
        Set<String> pins = map.get(host);
        if (pins == null) {
            return false;
        }

        final byte[] bytes = cert.getEncoded();
        MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run; if
            // it does, sneakyThrow passes the checked exception on unwrapped.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
        byte[] digested = digest.digest(bytes);
        // The flags select the URL-safe alphabet, with no '=' padding and no line breaks, so the
        // text must match stored pins in exactly that form.
        String base64 = android.util.Base64.encodeToString(digested, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);

        return pins.contains(base64);
    }

    /** Normalizes a host name for lookup in pinnedHosts. */
    public static String normalizeHost(String host) {
        String cleaned = z5.l.D(host).toString();
        cleaned = z5.l.q(cleaned, "[");
        cleaned = z5.l.r(cleaned, "]");
        cleaned = z5.l.r(cleaned, ".");
        // Lowercasing with Locale.ROOT makes the result independent of the device locale.
        return cleaned.toLowerCase(Locale.ROOT);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape undeclared; the RuntimeException
        // return type lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
