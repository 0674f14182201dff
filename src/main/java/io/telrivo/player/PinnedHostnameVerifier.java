/*
 * Accepts a host when the wrapped verifier or TrustedCertificates.isPinned accepts it, and always
 * asks the wrapped verifier first.
 */
package io.telrivo.player;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * When the delegate rejects the host name, lets {@link TrustedCertificates}
 * decide based on the first certificate of the presented chain.
 */
public final class PinnedHostnameVerifier implements HostnameVerifier {
    public final HostnameVerifier delegate;

    public PinnedHostnameVerifier(HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // A delegate match returns at once without reading the peer certificates.
        if (delegate.verify(hostname, session)) {
            return true;
        }
        Certificate[] chain;
        try {
            chain = session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            // A peer that is not verified makes verify throw this exception unchecked instead of
            // returning false.
            throw sneakyThrow(e);
        }
        // An empty chain or a first certificate that is not X509 passes null to isPinned, which
        // then decides alone.
        Certificate leaf = chain.length == 0 ? null : chain[0];
        return TrustedCertificates.isPinned(hostname, leaf instanceof X509Certificate ? (X509Certificate) leaf : null);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
