/*
 * Supplies the stored proxy credentials only for proxy requests on the manual proxy port. Every
 * other request gets null, meaning no credentials.
 */
package io.telrivo.player;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Objects;

/** Answers proxy authentication requests for the configured manual proxy port with its credentials. */
public final class ProxyAuthenticator extends Authenticator {
    public static final ProxyAuthenticator INSTANCE = new ProxyAuthenticator();

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        final ProxyRouteConfig cfg = ProxyRouter.proxyConfig;
        // All four must hold: a proxy requestor, mode "manual", a manual proxy set, and a
        // requesting port equal to manualPort.
        if (getRequestorType() == Authenticator.RequestorType.PROXY &&
                Objects.equals(cfg.mode, "manual") &&
                cfg.manualProxy != null &&
                getRequestingPort() == cfg.manualPort) {
            return cfg.credentials;
        }
        return null;
    }
}
