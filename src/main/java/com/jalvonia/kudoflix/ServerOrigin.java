/*
 * Decides whether two URL strings name the same origin: the same scheme and host (ignoring case),
 * the same effective port, and no user info on either side. A parse failure or a missing host or
 * scheme gives false.
 */
package com.jalvonia.kudoflix;

import java.net.URI;
import java.util.Locale;

final class ServerOrigin {
    static boolean same(String initial, String loaded) {
        try {
            URI expected = new URI(initial);
            URI actual = new URI(loaded);
            return expected.getHost() != null && actual.getHost() != null
                    && expected.getScheme() != null && actual.getScheme() != null
                    && expected.getHost().equalsIgnoreCase(actual.getHost())
                    && expected.getScheme().equalsIgnoreCase(actual.getScheme())
                    && port(expected) == port(actual)
                    && expected.getUserInfo() == null && actual.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int port(URI uri) {
        return uri.getPort() != -1 ? uri.getPort()
                : "https".equals(uri.getScheme().toLowerCase(Locale.ROOT)) ? 443 : 80;
    }
}
