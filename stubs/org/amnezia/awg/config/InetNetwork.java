/*
 * Stand-in for the AmneziaWG tunnel library's address/prefix type (Address, AllowedIPs). It moves
 * no packets. Only numeric addresses are accepted, so parsing never performs a DNS lookup.
 */
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(final InetAddress address, final int mask) {
        this.address = address;
        this.mask = mask;
    }

    static InetNetwork parse(final String field, final String text) throws BadConfigException {
        final int slash = text.indexOf('/');
        final InetAddress address = parseNumeric(field, slash >= 0 ? text.substring(0, slash) : text);
        final int maxMask = address.getAddress().length * 8;
        int mask = maxMask;
        if (slash >= 0) {
            try {
                mask = Integer.parseInt(text.substring(slash + 1).trim());
            } catch (final NumberFormatException error) {
                throw new BadConfigException("Bad " + field + ": " + text);
            }
            if (mask < 0 || mask > maxMask) throw new BadConfigException("Bad " + field + ": " + text);
        }
        return new InetNetwork(address, mask);
    }

    /** Accepts a dotted IPv4 literal or an IPv6 literal; anything else is refused without a lookup. */
    static InetAddress parseNumeric(final String field, final String text) throws BadConfigException {
        final String value = text.trim();
        final boolean ipv4 = value.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        if (ipv4) {
            for (final String part : value.split("\\.")) {
                if (Integer.parseInt(part) > 255) throw new BadConfigException("Bad " + field + ": " + value);
            }
        } else if (!value.contains(":") || !value.matches("[0-9A-Fa-f:.]+")) {
            throw new BadConfigException("Bad " + field + ": " + value);
        }
        try {
            // Literal addresses only (checked above), so this never asks a resolver.
            return InetAddress.getByName(value);
        } catch (final UnknownHostException error) {
            throw new BadConfigException("Bad " + field + ": " + value);
        }
    }

    @Override
    public String toString() {
        return address.getHostAddress() + '/' + mask;
    }
}
