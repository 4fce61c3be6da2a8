package com.daltaren.minecoloniesai.mcai;

import java.net.URI;
import java.net.URISyntaxException;

public final class McaiEndpointRedaction {

    public static final int MAX_HOST_LENGTH = 255;

    private McaiEndpointRedaction() {
    }

    public static String hostOnly(String rawEndpoint) {
        if (rawEndpoint == null) {
            return "";
        }

        String trimmed = rawEndpoint.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        int pathStart = firstIndexOf(trimmed, '/', '?', '#');
        String authority = pathStart < 0 ? trimmed : trimmed.substring(0, pathStart);
        // For scheme-less input such as user@host/x this prefix is the whole authority. With a
        // scheme it is only "http:", so user info there is caught in parseHost.
        if (authority.indexOf('@') >= 0) {
            return "";
        }

        String host = parseHost(trimmed);
        if (host == null || host.isEmpty() || host.length() > MAX_HOST_LENGTH || !isPlainHostname(host)) {
            return "";
        }
        return host;
    }

    /**
     * URI handles scheme URLs. Input such as myhost:8080 parses with myhost as the scheme and no
     * host, so the manual parser strips the scheme, path and port and yields myhost.
     */
    private static String parseHost(String value) {
        try {
            URI uri = new URI(value);
            if (uri.getUserInfo() != null) {
                return null;
            }
            if (uri.getHost() != null) {
                return uri.getHost();
            }
        } catch (URISyntaxException ignored) {
            // Fall through to the small manual parser below.
        }

        String rest = value;
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }

        int cut = firstIndexOf(rest, '/', '?', '#');
        if (cut >= 0) {
            rest = rest.substring(0, cut);
        }
        if (rest.indexOf('@') >= 0) {
            return null;
        }

        int port = rest.indexOf(':');
        if (port >= 0) {
            rest = rest.substring(0, port);
        }
        return rest;
    }

    /**
     * Only ASCII letters, digits, dots and hyphens pass, without a leading or trailing dot or a
     * leading hyphen. A bracketed IPv6 host such as [::1] fails here.
     */
    private static boolean isPlainHostname(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '.'
                    || c == '-';
            if (!ok) {
                return false;
            }
        }
        return !host.startsWith(".") && !host.endsWith(".") && !host.startsWith("-");
    }

    /**
     * Gives the smallest index of any candidate, or -1 if none occurs, so a?b/c gives 1.
     */
    private static int firstIndexOf(String value, char... candidates) {
        int best = -1;
        for (char candidate : candidates) {
            int at = value.indexOf(candidate);
            if (at >= 0 && (best < 0 || at < best)) {
                best = at;
            }
        }
        return best;
    }
}
