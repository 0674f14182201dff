/*
 * An X509ExtendedTrustManager that passes client checks, accepted issuers and the socketless
 * server check straight to the wrapped system manager. The two server checks that carry a socket
 * or SSLEngine run the system check first, using the extended form when the system manager
 * supports it. Only when that check throws CertificateException is the peer host read and the
 * chain's first certificate passed to TrustedCertificates.isPinned. A pin match returns normally,
 * so the handshake continues; otherwise the original exception is rethrown unchanged.
 */
package io.telrivo.player;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates to the system trust manager; when it rejects a server chain, the leaf
 * certificate is still accepted if it is pinned for the peer host.
 */
public final class PinningTrustManager extends X509ExtendedTrustManager {

    public final X509TrustManager systemTrustManager;

    public PinningTrustManager(X509TrustManager system) {
        this.systemTrustManager = system;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509CertificateArr, String str, Socket socket) throws CertificateException {
        // The socket is dropped, so client checks always use the plain two-argument system check.
        this.systemTrustManager.checkClientTrusted(x509CertificateArr, str);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        boolean trustedWithPin;
        String hostname;
        try {
            X509TrustManager err = this.systemTrustManager;
            // The extended form receives the socket as well, so the system manager can apply
            // whatever socket-bound checks it implements.
            if (err instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) err).checkServerTrusted(chain, authType, socket);
            } else {
                err.checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            if (socket instanceof SSLSocket) {
                // getHandshakeSession can return null; a null host makes isPinned return false,
                // and the system error is rethrown.
                SSLSession handshakeSession = ((SSLSocket) socket).getHandshakeSession();
                hostname = handshakeSession != null ? handshakeSession.getPeerHost() : null;
            } else {
                hostname = null;
            }
            TrustedCertificates trustedCertificates = TrustedCertificates.INSTANCE;
            // Only the leaf, chain[0], is compared. A null or empty chain gives null, which also
            // fails the pin check.
            X509Certificate cer = (chain == null || chain.length == 0) ? null : chain[0];
            trustedWithPin = trustedCertificates.isPinned(hostname, cer);
            if (!trustedWithPin) {
                // Rethrowing the caught exception keeps the system's own failure reason; an
                // encoding error from isPinned propagates instead.
                throw e;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // With no socket or engine, no peer host is available, so this path never consults pins.
        X509TrustManager trustManager = this.systemTrustManager;
        trustManager.checkServerTrusted(x509Certificates, s);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] acceptedIssuers = this.systemTrustManager.getAcceptedIssuers();
        return acceptedIssuers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509CertificateArr, String authType, SSLEngine sslEngine) throws CertificateException {
        this.systemTrustManager.checkClientTrusted(x509CertificateArr, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509CertificateArr, String authType) throws CertificateException {
        this.systemTrustManager.checkClientTrusted(x509CertificateArr, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        boolean trustedWithPin;
        String hostname;
        try {
            X509TrustManager err = this.systemTrustManager;
            if (err instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) err).checkServerTrusted(chain, authType, sslEngine);
            } else {
                err.checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            // A null engine leaves the host null, which makes the pin check fail.
            if (sslEngine != null) {
                SSLSession handshakeSession = sslEngine.getHandshakeSession();
                if (handshakeSession != null) {
                    hostname = handshakeSession.getPeerHost();
                } else {
                    hostname = null;
                }
            } else {
                hostname = null;
            }
            // Unlike the socket path, the engine path falls back to the engine's own peer host
            // when the handshake session gives none.
            if (hostname == null && sslEngine != null) {
                hostname = sslEngine.getPeerHost();
            }
            TrustedCertificates trustedCertificates = TrustedCertificates.INSTANCE;
            X509Certificate cer = (chain == null || chain.length == 0) ? null : chain[0];
            trustedWithPin = trustedCertificates.isPinned(hostname, cer);
            if (!trustedWithPin) {
                throw e;
            }
        }
    }
}
