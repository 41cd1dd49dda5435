/*
 * Stand-in for the AmneziaWG tunnel library's endpoint type (host:port, [IPv6]:port). It moves no
 * packets and never resolves the host; the backend resolves it through NetworkEndpointResolver.
 */
package org.amnezia.awg.config;

public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Malformed text fails here with BadConfigException. The library's InetEndpoint.parse is
     * public and throws its ParseException instead.
     */
    static InetEndpoint parse(final String text) throws BadConfigException {
        final String value = text.trim();
        final String host;
        final String port;
        if (value.startsWith("[")) {
            final int close = value.indexOf(']');
            if (close < 0 || close + 1 >= value.length() || value.charAt(close + 1) != ':') {
                throw new BadConfigException("Bad Endpoint: " + value);
            }
            host = value.substring(1, close);
            port = value.substring(close + 2);
        } else {
            final int colon = value.lastIndexOf(':');
            if (colon < 0) throw new BadConfigException("Bad Endpoint: " + value);
            host = value.substring(0, colon);
            port = value.substring(colon + 1);
            if (host.contains(":")) throw new BadConfigException("Bad Endpoint: " + value);
        }
        if (host.isEmpty()) throw new BadConfigException("Bad Endpoint: " + value);
        return new InetEndpoint(host, Numbers.parseInt("Endpoint", port, 1, 65535));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
